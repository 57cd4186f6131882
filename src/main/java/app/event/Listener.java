/*
 * Root listener marker for this package; it extends the standard EventListener tag.
 */
package app.event;

import java.util.EventListener;

public interface Listener extends EventListener {

}
