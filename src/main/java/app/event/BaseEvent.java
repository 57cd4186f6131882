/*
 * Common root of this package's events; it only passes the source to EventObject, which rejects a
 * null source.
 */
package app.event;

import java.util.EventObject;

public class BaseEvent extends EventObject {

	public BaseEvent(Object source) {
		super(source);
	}
}
