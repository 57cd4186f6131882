// Stand-in for the Java Communications API (javax.comm), which no package registry serves.
// The line is driven through jSerialComm.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

/**
 * An open serial port. Reads wait for the receive timeout when one is enabled, then give -1;
 * with no timeout they wait for data.
 */
public class SerialPort
{
    public static final int STOPBITS_1 = 1;
    public static final int STOPBITS_2 = 2;
    public static final int STOPBITS_1_5 = 3;
    public static final int PARITY_NONE = 0;
    public static final int PARITY_ODD = 1;
    public static final int PARITY_EVEN = 2;
    public static final int FLOWCONTROL_NONE = 0;
    public static final int FLOWCONTROL_RTSCTS_IN = 1;
    public static final int FLOWCONTROL_RTSCTS_OUT = 2;

    private final CommPortIdentifier identifier;
    private final com.fazecast.jSerialComm.SerialPort port;
    private int baudRate = 9600;
    private int dataBits = 8;
    private int stopBits = STOPBITS_1;
    private int parity = PARITY_NONE;
    private int receiveTimeout = 0;
    private SerialPortEventListener listener = null;

    SerialPort(CommPortIdentifier identifier, com.fazecast.jSerialComm.SerialPort port)
    {
        this.identifier = identifier;
        this.port = port;
    }

    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
        throws UnsupportedCommOperationException
    {
        int lineStopBits = (stopBits == STOPBITS_2) ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS
            : (stopBits == STOPBITS_1_5) ? com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS
            : com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
        if (!port.setComPortParameters(baudRate, dataBits, lineStopBits, parity))
            throw new UnsupportedCommOperationException("Can't set serial port parameters");
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    public int getBaudRate()
    {
        return baudRate;
    }

    public int getDataBits()
    {
        return dataBits;
    }

    public int getStopBits()
    {
        return stopBits;
    }

    public int getParity()
    {
        return parity;
    }

    public void setFlowControlMode(int mode) throws UnsupportedCommOperationException
    {
        int flow = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;
        if ((mode & FLOWCONTROL_RTSCTS_IN) != 0)
            flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED;
        if ((mode & FLOWCONTROL_RTSCTS_OUT) != 0)
            flow |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;
        if (!port.setFlowControl(flow))
            throw new UnsupportedCommOperationException("Can't set flow control");
    }

    public void setRTS(boolean rts)
    {
        if (rts)
            port.setRTS();
        else
            port.clearRTS();
    }

    public void enableReceiveTimeout(int timeout) throws UnsupportedCommOperationException
    {
        receiveTimeout = timeout;
    }

    public void disableReceiveTimeout()
    {
        receiveTimeout = 0;
    }

    public void enableReceiveThreshold(int threshold) throws UnsupportedCommOperationException
    {
        // reads return as soon as one byte is there, whatever the threshold
    }

    public void disableReceiveThreshold()
    {
    }

    public InputStream getInputStream() throws IOException
    {
        return new InputStream()
        {
            public int read() throws IOException
            {
                byte[] b = new byte[1];
                return (read(b, 0, 1) == 1) ? (b[0] & 0xFF) : -1;
            }

            public int read(byte[] buffer, int offset, int length) throws IOException
            {
                if (length == 0)
                    return 0;
                port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING,
                                        receiveTimeout, 0);
                int count = port.readBytes(buffer, length, offset);
                if (count < 0)
                    throw new IOException("Serial port read failed");
                return (count == 0) ? -1 : count;
            }
        };
    }

    public OutputStream getOutputStream() throws IOException
    {
        return new OutputStream()
        {
            public void write(int b) throws IOException
            {
                write(new byte[] {(byte)b}, 0, 1);
            }

            public void write(byte[] buffer, int offset, int length) throws IOException
            {
                if (port.writeBytes(buffer, length, offset) != length)
                    throw new IOException("Serial port write failed");
            }
        };
    }

    public void addEventListener(SerialPortEventListener listener) throws TooManyListenersException
    {
        if (this.listener != null)
            throw new TooManyListenersException();
        // The listener is only stored: this stub never calls serialEvent, whereas javax.comm
        // delivers events to the listener for the notifications enabled on the port.
        this.listener = listener;
    }

    public void close()
    {
        port.closePort();
        identifier.release();
    }
}
