/*
 * Data field with a name and a count; setting the name may raise ConsistencyException.
 */
package app.event;

public interface ConfigProperty extends DataField {
	public String getName();

	public void setName(String name) throws ConsistencyException;

	public int getCount();

	public void setCount(int count);
}
