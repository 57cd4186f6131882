/*
 * Declares a data field whose position can be read and reassigned.
 */
package app.event;

public interface IndexedField extends DataField {
	public int getIndex();

	public void setIndex(int index);
}
