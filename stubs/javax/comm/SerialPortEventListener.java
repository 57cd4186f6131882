// Stand-in for the Java Communications API (javax.comm), which no package registry serves.
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener
{
    void serialEvent(SerialPortEvent event);
}
