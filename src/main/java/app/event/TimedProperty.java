/*
 * Data field that pairs a long timeout with a double value; both setters may raise
 * ConsistencyException.
 */
package app.event;

public interface TimedProperty extends DataField {

	public long getTimeout();

	public double getDoubleValue();

	public void setTimeout(long value) throws ConsistencyException;

	public void setDoubleValue(double value) throws ConsistencyException;
}
