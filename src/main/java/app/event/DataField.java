/*
 * Base field contract: it takes a string through onString, which may raise ConsistencyException.
 */
package app.event;

public interface DataField {
	public void onString(String str) throws ConsistencyException;
}
