/*
 * Wraps one port and the ModbusTransport that frames data on it, turning port failures into
 * ModbusException and logging each frame sent or received. The port field doubles as the open
 * flag: once closeConnection clears it, sendFrame and receiveMessage throw NO_PATH_TO_TARGET and
 * drainInput does nothing. Each method reads the field once into a local, so its null check and
 * its use see the same port. The logger may stay null, which turns logging off.
 */
package modbus.protocol;

import app.util.ErrorText;
import app.util.Logger;
import io.transport.Transport;
import java.io.IOException;
import java.io.InterruptedIOException;

public class Connection
{
    private Transport port;
    private ModbusTransport transport;
    private Logger logger = null;

    public Connection(Transport port, ModbusTransport transport)
    {
        this.port = port;
        this.transport = transport;
    }

    public ModbusTransport getTransport()
    {
        return transport;
    }

    // Logs and discards whatever input is pending on the port
    public void drainInput()
    {
        Transport p = port;
        if (p == null)
            return;

        byte[] buf = new byte[100];

        // Reads chunks of at most 100 bytes until nothing is available or the read fails; an
        // IOException ends the drain quietly.
        for(;;)
        {
            int len;

            try
            {
                len = p.readAvailable(buf);
            }
            catch (IOException ioe)
            {
                return;
            }

            if (len <= 0)
                return;

            ModbusFrame.logDiscardedBytes(logger, "Unexpected input", buf, 0, len);
        }
    }

    public void sendFrame(ModbusFrame req)
        throws ModbusException
    {
        Transport p = port;
        if (p == null)
            throw new ModbusException(ModbusConstants.NO_PATH_TO_TARGET, "Connection not open");

        // Off TCP, a server's response is not sent to a broadcast request. It is also not sent for
        // exception codes 10 and 11, which have no reply on the wire. Both cases are only logged.
        if (!isTcp() && req instanceof ModbusResponse)
        {
            // A broadcast response is dropped whatever it holds; an exception response is still
            // logged in detail unless its code is TARGET_DEVICE_FAILED.
            if (req.getSlaveId() == 0)
            {
                if (req instanceof ExceptionResponse)
                {
                    ExceptionResponse eres = (ExceptionResponse)req;
                    if (eres.getExceptionCode() != ModbusConstants.TARGET_DEVICE_FAILED)
                        eres.logDetails(logger);
                }

                ModbusFrame.logLine(logger, "No response: Request was broadcast");
                return;
            }

            if (req instanceof ExceptionResponse)
            {
                ExceptionResponse eres = (ExceptionResponse)req;
                int code = eres.getExceptionCode();
                if (code == ModbusConstants.NO_PATH_TO_TARGET ||
                    code == ModbusConstants.TARGET_DEVICE_FAILED)
                {
                    ModbusFrame.logLine(logger, "No response: " + eres.getExceptionMessage());
                    return;
                }
            }
        }

        // Reached for every frame over TCP, for requests, and for unicast responses not filtered
        // above. The frame is logged only after the transport accepted it, and an IOException
        // becomes NO_PATH_TO_TARGET.
        try
        {
            transport.sendFrame(p, req);
            req.logOutgoing(logger);
        }
        catch (IOException ioe)
        {
            throw new ModbusException(ModbusConstants.NO_PATH_TO_TARGET,
                                      "I/O error: " + ErrorText.describe(ioe));
        }
    }

    public ModbusFrame receiveMessage(boolean request)
        throws ModbusException
    {
        Transport p = port;
        if (p == null)
            throw new ModbusException(ModbusConstants.NO_PATH_TO_TARGET, "Connection not open");

        try
        {
            ModbusFrame frame = transport.exchange(p, logger, request);
            frame.logIncoming(logger);

            return frame;
        }
        catch (InterruptedIOException ioe)
        {
            // InterruptedIOException is caught before its superclass IOException, so a read
            // timeout reports TARGET_DEVICE_FAILED "Timed out" rather than an I/O error; a
            // ModbusException from exchange passes through unchanged.
            throw new ModbusException(ModbusConstants.TARGET_DEVICE_FAILED, "Timed out");
        }
        catch (IOException ioe)
        {
            throw new ModbusException(ModbusConstants.NO_PATH_TO_TARGET,
                                      "I/O error: " + ErrorText.describe(ioe));
        }
    }

    public ModbusRequest receiveRequest()
        throws ModbusException
    {
        // The cast throws ClassCastException if exchange returns a frame that is not a
        // ModbusRequest.
        return (ModbusRequest)receiveMessage(true);
    }

    public ModbusResponse receiveResponse()
        throws ModbusException
    {
        return (ModbusResponse)receiveMessage(false);
    }

    public void setLogger(Logger logger)
    {
        this.logger = logger;
    }

    public Logger getLogger()
    {
        return logger;
    }

    public void closeConnection()
    {
        // The field is cleared before closing, so isOpen turns false and later calls fail even if
        // close throws; a second call finds null and does nothing.
        Transport p = port;
        port = null;
        if (p != null)
        {
            try
            {
                p.close();
            }
            catch (IOException ioe)
            {
            }
        }
    }

    public boolean isOpen()
    {
        return port != null;
    }

    public boolean isTcp()
    {
        return transport.isTcp();
    }
}
