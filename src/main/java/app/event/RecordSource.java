/*
 * Named, typed collection of values with append, removal, indexed get, set and insert, and index
 * lookup. Adding, setting and inserting may raise ConsistencyException; the removal methods
 * declare none.
 */
package app.event;

public interface RecordSource {
	public Object[] getValues();

	public Class getType();

	public String getName();

	public void addValue(Object value)
		throws ConsistencyException;

	public void removeValue(Object value);

	public int getSize();

	public Object getValueAt(int index);

	public void setValueAt(int index, Object value) throws ConsistencyException;

	public void removeValueAt(int index);

	public void insertValue(int index, Object value) throws ConsistencyException;

	public int indexOfValue(Object value);
}
