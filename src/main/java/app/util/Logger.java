package app.util;

/**
 * Receives trace lines. The level set here is what getPriority reports; callers log only when it
 * is INFO or lower, so the default ERROR means tracing is off.
 */
public class Logger
{
    /**
     * ERROR by default, so callers that test for INFO or lower do no tracing.
     */
    private Priority level = Priority.ERROR;

    public void setLevel(Priority level)
    {
        this.level = level;
    }

    public Priority getPriority()
    {
        return level;
    }

    public void log(String message)
    {
        // Writes whatever the level is; callers must check getPriority first.
        appendLine(message);
    }

    /**
     * Writes one line; subclasses send it elsewhere.
     */
    protected void appendLine(String message)
    {
        System.out.println(message);
    }
}
