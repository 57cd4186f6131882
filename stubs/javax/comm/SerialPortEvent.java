// Stand-in for the Java Communications API (javax.comm), which no package registry serves.
package javax.comm;

import java.util.EventObject;

/**
 * A change on a serial line: its type and the line's old and new state.
 */
public class SerialPortEvent extends EventObject
{
    /**
     * Unlike javax.comm, this stub defines no event type constants.
     */
    private final int eventType;
    private final boolean oldValue;
    private final boolean newValue;

    public SerialPortEvent(SerialPort source, int eventType, boolean oldValue, boolean newValue)
    {
        super(source);
        this.eventType = eventType;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public int getEventType()
    {
        return eventType;
    }

    public boolean getOldValue()
    {
        return oldValue;
    }

    public boolean getNewValue()
    {
        return newValue;
    }
}
