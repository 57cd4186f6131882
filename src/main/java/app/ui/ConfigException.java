package app.ui;

/**
 * Configuration Exception class.
 */
public class ConfigException extends Exception 
{
	/**
	 * ConfigException Constructor from a String
	 * @param message The String specifying the message in the Exception.
	 */
	public ConfigException(String message)
	{
		// The message passed here is what getMessage returns to whoever catches this exception.
		super(message);
	}
}
