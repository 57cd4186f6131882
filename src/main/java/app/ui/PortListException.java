package app.ui;

/**
 * Exception to report that the serial ports cannot be listed.
 *
 */

public class PortListException extends Exception
{
    /**
     * Constructs a PortListException
     */

    public PortListException(String msg)
    {
        // The message is kept for getMessage.
        super(msg);
    }
}
