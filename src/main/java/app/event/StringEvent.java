/*
 * Event carrying its source and a text string; fireStringEvent creates it.
 */
package app.event;

public class StringEvent extends BaseEvent {
	private String text;

	public StringEvent(Object source, String text) {
		super(source);
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
