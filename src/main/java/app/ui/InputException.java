package app.ui;

/**
 * Input invalid Exception class.
 */
public class InputException extends Exception 
{
	/**
	 * InputException Constructor from a String
	 * @param message The String specifying the message in the Exception.
	 */
	public InputException(String message)
	{
		// The message passed here is what getMessage returns to whoever catches this exception.
		super(message);
	}
}
