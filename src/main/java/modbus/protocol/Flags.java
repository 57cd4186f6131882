package modbus.protocol;

/**
 * Immutable option set. The no-argument constructor turns every option off.
 */
public class Flags
{
    private final boolean strictChecks;
    private final boolean broadcastEnabled;
    private final boolean echoEnabled;

    public Flags(boolean strictChecks, boolean broadcastEnabled, boolean echoEnabled)
    {
        this.strictChecks = strictChecks;
        this.broadcastEnabled = broadcastEnabled;
        this.echoEnabled = echoEnabled;
    }

    public Flags()
    {
        this(false, false, false);
    }

    public boolean getStrictChecks()
    {
        return strictChecks;
    }

    public boolean getBroadcastEnabled()
    {
        return broadcastEnabled;
    }

    public boolean getEchoEnabled()
    {
        return echoEnabled;
    }
}
