package app.util;

/**
 * A Priority is a value which can be compared with other Priorities to
 * tell how severe or how ordinary something is.
 * 
 * <p>Note: Priority objects are immutable and may be compared by equality or
 * identity.</p>
 * 
 * <p>The class can only be constructed from within itself, so the
 * constants below are the only Priorities there are.</p>
 */
public class Priority 
{
    /**
     * Higher is more severe; the named levels run from 300 to 1000, with MINIMUM and MAXIMUM at
     * the int extremes so every other value lies between them.
     */
    private final int value;

    /**
     * Private, so the constants below are the only instances and identity comparison works like
     * equality.
     */
    private Priority(int val)
    {
        value = val;
    }

    /**
     * Get the integral value of this Priority. Higher values are more severe.
     */
    public int getValue()
    {
        return value;
    }

    /** The maximum Priority */
    public static final Priority MAXIMUM  = new Priority(Integer.MAX_VALUE);
    /** A slightly less-severe-than-maximum Priority  */
    public static final Priority CRITICAL = new Priority(1000);
    /** A slightly less-severe-than-critical Priority */
    public static final Priority SEVERE   = new Priority(900);
    /** A slightly less-severe-than-severe Priority   */
    public static final Priority ERROR    = new Priority(800);
    /** A slightly less-severe-than-error Priority    */
    public static final Priority WARNING  = new Priority(700);
    /** A slightly less-severe-than-warning Priority  */
    public static final Priority NOTICE   = new Priority(500);
    /** A slightly less-severe-than-notice Priority   */
    public static final Priority INFO     = new Priority(400);
    /** A slightly less-severe-than-info Priority     */
    public static final Priority DEBUG    = new Priority(300);
    /** The minimum Priority */
    public static final Priority MINIMUM  = new Priority(Integer.MIN_VALUE);
}
