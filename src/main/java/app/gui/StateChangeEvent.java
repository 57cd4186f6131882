package app.gui;

import java.util.EventObject;

/**
 * An event object used to indicate that an enabled state has changed
 * @see app.gui.FieldInfo
 */
public class StateChangeEvent extends EventObject
{

    public StateChangeEvent(Object source)
    {
        // The source is the FieldInfo whose enabled state changed.
        super(source);
    }

}
