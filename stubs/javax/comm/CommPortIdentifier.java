// Stand-in for the Java Communications API (javax.comm), which no package registry serves.
// It finds and opens serial ports through jSerialComm.
package javax.comm;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Names a serial port and opens it.
 */
public class CommPortIdentifier
{
    public static final int PORT_SERIAL = 1;

    /** Owners of the ports this program has open, by port name. */
    private static final Map<String, String> owners = new HashMap<String, String>();

    private final String name;

    private CommPortIdentifier(String name)
    {
        this.name = name;
    }

    /**
     * The serial ports the system lists.
     */
    public static Enumeration getPortIdentifiers()
    {
        Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
        for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts())
            ports.add(new CommPortIdentifier(port.getSystemPortPath()));
        return ports.elements();
    }

    /**
     * The port of the given name: a device path, or a name under /dev.
     */
    public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException
    {
        if (name == null || name.equals("") || !devicePath(name).exists())
            throw new NoSuchPortException("No such port: " + name);
        return new CommPortIdentifier(name);
    }

    private static File devicePath(String name)
    {
        File file = new File(name);
        return file.isAbsolute() ? file : new File("/dev", name);
    }

    public String getName()
    {
        return name;
    }

    public int getPortType()
    {
        return PORT_SERIAL;
    }

    /**
     * The owner given to open, while this program has the port open; else null.
     */
    public String getCurrentOwner()
    {
        synchronized (owners)
        {
            return owners.get(name);
        }
    }

    /**
     * Opens the port for the owner; a port that is open already, or that the system refuses,
     * is in use.
     */
    public SerialPort open(String owner, int timeout) throws PortInUseException
    {
        // The timeout is ignored, so an owned port fails at once; javax.comm waits up to timeout
        // milliseconds for the owner to release it.
        synchronized (owners)
        {
            if (owners.containsKey(name))
                throw new PortInUseException("Port in use: " + name);
            com.fazecast.jSerialComm.SerialPort port =
                com.fazecast.jSerialComm.SerialPort.getCommPort(devicePath(name).getPath());
            if (!port.openPort(0))
                throw new PortInUseException("Can't open port: " + name);
            owners.put(name, owner);
            return new SerialPort(this, port);
        }
    }

    void release()
    {
        synchronized (owners)
        {
            owners.remove(name);
        }
    }
}
