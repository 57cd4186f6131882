/*
 * Listener that fireNamedEvent calls with a NamedEvent on each dispatch.
 */
package app.event;

public interface NamedEventListener extends Listener {
	public void onNamedEvent(NamedEvent ev);
}
