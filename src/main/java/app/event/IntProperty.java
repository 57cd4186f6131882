/*
 * Data field exposing an int value whose setter may raise ConsistencyException.
 */
package app.event;

public interface IntProperty extends DataField {
	public int getIntValue();

	public void setIntValue(int value) throws ConsistencyException;
}
