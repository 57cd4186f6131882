/*
 * Static helpers that deliver one event to each entry of a raw list that implements the matching
 * callback interface; other entries are skipped. Each helper returns at once on a null or empty
 * list. It creates the event only when the first matching listener is found, and passes that same
 * instance to every match in list order. The three int helpers all target PacketListener and
 * differ only in which of its callbacks they call.
 */
package app.event;

import java.util.List;

public class EventDispatcher {

	public static void fireNamedEvent(List listeners, Object source,
			String name) {
		// A null list is handled like an empty one, so callers can pass a list that was never set.
		if (listeners == null || listeners.size() == 0)
			return;
		// Stays null when no entry matches, so no event object is created.
		NamedEvent ev = null;
		// Exceptions thrown by a listener are not caught, so they stop delivery to the rest of the
		// list.
		for (Object listener : listeners) {
			if (listener instanceof NamedEventListener) {
				if (ev == null)
					ev = new NamedEvent(source, name);
				((NamedEventListener) listener).onNamedEvent(ev);
			}
		}
	}

	public static void fireStringEvent(List listeners, Object source, String name) {
		if (listeners == null || listeners.size() == 0)
			return;
		StringEvent ev = null;
		for (Object listener : listeners) {
			if (listener instanceof StringEventListener) {
				if (ev == null)
					ev = new StringEvent(source, name);
				((StringEventListener) listener).onStringEvent(ev);
			}
		}
	}

	public static void fireIntReadEvent(List listeners, Object source, int reg) {
		if (listeners == null || listeners.size() == 0)
			return;
		IntEvent ev = null;
		for (Object listener : listeners) {
			if (listener instanceof PacketListener) {
				if (ev == null)
					ev = new IntEvent(source, reg);
				((PacketListener) listener).onReadRegister(ev);
			}
		}
	}

	public static void fireIntWriteEvent(List listeners, Object source, int reg) {
		if (listeners == null || listeners.size() == 0)
			return;
		IntEvent ev = null;
		for (Object listener : listeners) {
			if (listener instanceof PacketListener) {
				if (ev == null)
					ev = new IntEvent(source, reg);
				((PacketListener) listener).onWriteRegister(ev);
			}
		}
	}

	public static void fireIntEvent(List listeners, Object source, int reg) {
		if (listeners == null || listeners.size() == 0)
			return;
		IntEvent ev = null;
		for (Object listener : listeners) {
			if (listener instanceof PacketListener) {
				if (ev == null)
					ev = new IntEvent(source, reg);
				((PacketListener) listener).onIntEvent(ev);
			}
		}
	}

	public static void fireObjectEvent(List listeners, Object source) {
		if (listeners == null || listeners.size() == 0)
			return;
		FieldEvent ev = null;
		for (Object listener : listeners) {
			if (listener instanceof FieldListener) {
				if (ev == null)
					ev = new FieldEvent(source);
				((FieldListener) listener).onObjectEvent(ev);
			}
		}
	}
}
