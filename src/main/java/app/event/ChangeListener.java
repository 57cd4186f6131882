/*
 * Marker listener type that adds no methods beyond Listener.
 */
package app.event;

public interface ChangeListener extends Listener {
}
