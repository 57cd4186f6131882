/*
 * Callbacks fired when a row is inserted, deleted or changed.
 */
package app.event;

public interface RowListener extends Listener {
	public void rowInserted(RowEvent ev);

	public void rowDeleted(RowEvent ev);

	public void rowChanged(RowEvent ev);
}
