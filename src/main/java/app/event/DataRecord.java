/*
 * Record contract that exposes arrays of values, names and types, and gets or sets one value by
 * name.
 */
package app.event;

public interface DataRecord {
	public Object[] getValues();

	public String[] getNames();

	public Class[] getTypes();

	public void setValue(String name, Object value) throws ConsistencyException;

	public Object getValue(String name);
}
