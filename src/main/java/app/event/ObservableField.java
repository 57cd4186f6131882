/*
 * Contract for objects that let Listener instances register and unregister.
 */
package app.event;

public interface ObservableField {
	public void addListener(Listener listener);
	public void removeListener(Listener listener);
}
