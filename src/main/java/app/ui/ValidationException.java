package app.ui;

/**
 * Validation failed Exception class.
 */
public class ValidationException extends Exception 
{
	/**
	 * ValidationException Constructor from a String
	 * @param message The String specifying the message in the Exception.
	 */
	public ValidationException(String message)
	{
		// The message passed here is what getMessage returns to whoever catches this exception.
		super(message);
	}
}
