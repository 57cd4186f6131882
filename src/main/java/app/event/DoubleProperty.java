/*
 * Data field holding a ratio whose setter may raise ConsistencyException.
 */
package app.event;

public interface DoubleProperty extends DataField {
	public double getRatio();

	public void setRatio(double ratio) throws ConsistencyException;
}
