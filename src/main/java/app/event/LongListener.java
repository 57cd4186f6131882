/*
 * Data field holding a long value whose setter may raise ConsistencyException; it declares no
 * callbacks.
 */
package app.event;

public interface LongListener extends DataField {
	public long getLongValue();

	public void setLongValue(long value) throws ConsistencyException;
}
