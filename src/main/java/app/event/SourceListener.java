/*
 * A marker listener type that adds no methods to Listener.
 */
package app.event;

public interface SourceListener extends Listener {
}
