/*
 * Holds one object value with plain get and set access.
 */
package app.event;

public interface ValueHolder {
	public Object getHeld();

	public void setHeld(Object value);
}
