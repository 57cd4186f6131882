/*
 * Event carrying its source and a name string; fireNamedEvent creates it.
 */
package app.event;

public class NamedEvent extends BaseEvent {
	private String name;

	public NamedEvent(Object source, String name) {
		super(source);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
