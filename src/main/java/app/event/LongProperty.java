/*
 * Data field holding a long value; its setter declares no checked exception.
 */
package app.event;

public interface LongProperty extends DataField {
	public long getValue();

	public void setValue(long value);
}
