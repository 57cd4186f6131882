package app.serial;

import app.menu.MainFrame;

import app.modbus.ModbusDataAccess;

import modbus.protocol.AsciiMessageCodec;
import modbus.protocol.RtuMessageCodec;
import modbus.protocol.FrameCodec;
import modbus.protocol.Connection;
import modbus.protocol.ModbusRequest;
import modbus.protocol.ModbusResponse;
import modbus.protocol.ModbusConstants;
import modbus.protocol.ModbusException;
import modbus.protocol.ModbusTransport;

import io.transport.SerialTransport;

import java.io.IOException;

import javax.comm.SerialPort;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Thread that answers Modbus requests received on the serial port.
 */

public class ModbusPollThread extends Thread
{
    /**
     * Parent frame.
     */

    JFrame parentFrame = null;

    /**
     * Status of the thread.
     */

    String status;

    /**
     * Serial port in use.
     */

    static SerialPort serialPort = null;

    /**
     * Serial transport.
     */

    SerialTransport serialChannel;

    /**
     * Modbus connection.
     */

    Connection connection;

    /**
     * Target data model.
     */

    ModbusDataAccess dataAccess;

    /**
     * Framing protocol.
     */

    ModbusTransport packetCodec;

    /**
     * Operating mode.
     */

    String connectionMode;

    /**
     * Construct the polling thread and set up the serial channel and Modbus connection.
     * @param mode The current operating mode; not used.
     * @param serialPort The serial port to use for the thread.
     * @param frame The parent frame of the application.
     * @exception IOException If the Modbus channel cannot be created.
     */

    public ModbusPollThread(String mode, SerialPort serialPort, JFrame frame) throws IOException
    {
        // The field is static, so the most recently constructed thread decides which port
        // closeSerialPort closes.
        ModbusPollThread.serialPort = serialPort;
        parentFrame = frame;
        status = "";
        dataAccess = MainFrame.getDataModel();
        // The codec is built before the transport, so an unknown protocol fails before the port is
        // wrapped or registered.
        packetCodec = createPacketCodec();

        try
        {
            serialChannel = new SerialTransport(serialPort);
            MainFrame.setSerialTransport(serialChannel);
            // This local variable shadows the connectionMode field, which stays unset.
            String connectionMode = MainFrame.getSettings().getRtsMode();

            // Names are case-sensitive, and any other name throws IllegalArgumentException.
            if (connectionMode.equals("High"))
                serialChannel.setFlowMode(SerialTransport.flowNone);
            else
            if (connectionMode.equals("Flow Control"))
                serialChannel.setFlowMode(SerialTransport.flowHardware);
            else
            if (connectionMode.equals("RS485"))
                serialChannel.setFlowMode(SerialTransport.flowRtsOff);
            else
                throw new IllegalArgumentException();

            // The wait for the first byte of a request is set to 1000, the same figure the
            // connector uses as a millisecond open timeout.
            serialChannel.setFirstByteTimeout(1000);
        }

        catch (IOException ex)
        {
            throw ex;
        }

        // The connection uses the configured channel and framing. All traffic is traced through
        // the application trace log.
        connection = new Connection(serialChannel, packetCodec);
        connection.setLogger(MainFrame.getTraceLog());
    }

    /**
     * Create the packet codec required for the operating mode.
     * @return The packet codec to use for communications.
     * @throws IllegalArgumentException If an unknown communication mode is configured.
     */

    private ModbusTransport createPacketCodec()
    {
        String protocol = MainFrame.getSettings().getProtocol();

        if (protocol.equals("TCP"))
            return new FrameCodec();
        else
        if (protocol.equals("RTU"))
            return new RtuMessageCodec();
        else
        if (protocol.equals("ASCII"))
            return new AsciiMessageCodec();

        throw new IllegalArgumentException("Unknown Packet" + protocol);
    }

    /**
     * Receive Modbus requests on the channel and send the responses.
     * Exits on user disconnect or on a Modbus exception with error code 10; other Modbus exceptions are ignored.
     */

    public void run()
    {
        // The outer loop re-enters the receive loop after any Modbus exception whose code is not
        // 10.
        while(true)        
        {
            try
            {
                while (true)
                {
                    // The stop request is checked only between requests, so a pending receive has
                    // to return first.
                    if (MainFrame.isStopping())
                    {
                        status = "User Disconnected";
                        break;
                    }

                    ModbusRequest request = connection.receiveRequest();
                    ModbusResponse response;

                    try
                    {
                        response = MainFrame.getModbusSlave().sendRequest(request);
                    }

                    catch (ModbusException ex)
                    {
                        // Slave id 0 is a broadcast, and Modbus sends no reply to a broadcast,
                        // even on error.
                        if (request.getSlaveId() == 0)
                            response = null;							// Special case for broadcast
                        else
                            response = request.createExceptionResponse(ex.getErrorCode());
                    }

                    if (response != null) connection.sendFrame(response);
                }
            }

            catch(ModbusException ex)
            {
                // Code 10 ends the thread and its message becomes the status shown to the user;
                // every other code keeps serving.
                if (ex.getErrorCode() != ModbusConstants.NO_PATH_TO_TARGET)
                    continue;
                status = ex.getMessage();
            }

            // This is reached only after a user stop or an exception with code 10.
            break;
        }

        // The port is closed before the report is queued, so the reset that follows never finds it
        // still open.
        closeSerialPort();
        // The dialog runs on the Swing event thread. Passing false means the reset leaves the
        // application disconnected.
        SwingUtilities.invokeLater(new ShowErrorRunnable(status, "Serial Communication Error", parentFrame, false));
    }

    /**
     * Close the serial port.
     */
    private synchronized void closeSerialPort()
    {
        if (serialPort != null) serialPort.close();
    }
}
