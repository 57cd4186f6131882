/*
 * Listener that fireStringEvent calls with a StringEvent.
 */
package app.event;

public interface StringEventListener extends Listener {
	public void onStringEvent(StringEvent ev);
}
