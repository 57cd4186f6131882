/*
 * Callback that takes one object value; handling it may raise ConsistencyException.
 */
package app.event;

public interface ValueListener {
	public void handleValue(Object value) throws ConsistencyException;
}
