/*
 * Declares an object that reports the owner it belongs to.
 */
package app.event;

public interface OwnedField {
	public Object getOwner();
}
