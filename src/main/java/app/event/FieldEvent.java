/*
 * Event carrying only its source; fireObjectEvent sends it to FieldListener.onObjectEvent.
 */
package app.event;

public class FieldEvent extends BaseEvent {

	public FieldEvent(Object source) {
		super(source);
	}
}
