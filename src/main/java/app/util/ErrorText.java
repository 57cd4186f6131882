package app.util;

/**
 * Texts for showing an exception to the user.
 */
public class ErrorText
{
    /**
     * The message, or the exception's class name when it has none.
     */
    public static String describe(Throwable t)
    {
        String message = t.getMessage();
        // A null or empty message falls back to the class name, so the text is never blank.
        if (message == null || message.equals(""))
            return getTitle(t);
        return message;
    }

    /**
     * The message, or "" when it has none.
     */
    public static String getMessage(Throwable t)
    {
        return (t.getMessage() == null) ? "" : t.getMessage();
    }

    /**
     * The short name of the exception's class, e.g. "IOException".
     */
    public static String getTitle(Throwable t)
    {
        // An anonymous exception class has an empty simple name.
        return t.getClass().getSimpleName();
    }
}
