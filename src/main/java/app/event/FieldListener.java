/*
 * Listener that EventDispatcher.fireObjectEvent calls back with a FieldEvent.
 */
package app.event;

public interface FieldListener extends Listener {

	public void onObjectEvent(FieldEvent ev);
}
