package app.serial;

/**
 * Exception to report serial port configuration problem during configuration.
 *
 */

public class PortConfigException extends Exception
{
    /**
     * Constructs a PortConfigException
     */

    public PortConfigException(String msg)
    {
        // The message is kept for getMessage.
        super(msg);
    }
}
