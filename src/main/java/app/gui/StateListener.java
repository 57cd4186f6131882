package app.gui;

/**
 * An object that wants to know when a FieldInfo's enabled or disabled
 * state has changed.
 * @see app.gui.FieldInfo
 */
public interface StateListener
{
    /**
     * The state has changed.
     * @see app.gui.FieldInfo
     */
    public void stateChanged(StateChangeEvent e);
}
