package app.ui;

/**
 * Conversion failed Exception class.
 */
public class ConversionException extends Exception 
{
	/**
	 * ConversionException Constructor from a String
	 * @param message The String specifying the message in the Exception.
	 */
	public ConversionException(String message)
	{
		// The message passed here is what getMessage returns to whoever catches this exception.
		super(message);
	}
}
