/*
 * Data field contract with an enabled flag that can be read and set.
 */
package app.event;

public interface BooleanField extends DataField {
	public boolean isEnabled();

	public void setEnabled(boolean enabled);
}
