/*
 * An event carrying its source and the number of one affected row.
 */
package app.event;

public class RowEvent extends BaseEvent {
	private final int row;

	public RowEvent(Object source, int row) {
		super(source);
		this.row = row;
	}

	public int getRow() {
		return row;
	}
}
