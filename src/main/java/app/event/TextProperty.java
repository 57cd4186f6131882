/*
 * Data field holding a text value whose setter may raise ConsistencyException.
 */
package app.event;

public interface TextProperty extends DataField {

	public String getTextValue();

	public void setTextValue(String value) throws ConsistencyException;
}
