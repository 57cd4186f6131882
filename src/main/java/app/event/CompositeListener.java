/*
 * Listener type that joins field-event callbacks with the change-listener marker.
 */
package app.event;

public interface CompositeListener extends FieldListener, ChangeListener {
}
