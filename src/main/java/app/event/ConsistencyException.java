/*
 * Checked exception with a message, declared by many setters and string handlers in this package.
 */
package app.event;

public class ConsistencyException extends Exception {

	public ConsistencyException(String s) {
		super(s);
	}
}
