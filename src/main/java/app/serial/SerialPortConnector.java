package app.serial;

import app.menu.MainFrame;

import data.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
 * A class that handles the CommPortIdentifier
 * selection and serial port settings.
 */

public class SerialPortConnector
{
    private SerialPort port;		// A serial port with input and output stream.
    CommPortIdentifier portIdentifier;
    String mode;

    /**
     * Settings read when the connector was created.
     */

    static Settings settings;

    /**
     * Create a SerialPortConnector for the configured serial port and serial port settings.
     * @param mode The connection mode. "Slave" uses the configured port, anything else the test port.
     * @exception NoSuchPortException If there is no devices available for the mode and port number.
     * @exception PortInUseException If the selected port is in use.
     * @exception UnsupportedCommOperationException If any of the configuration parameters is outside the safe range.
     * @exception PortConfigException If there is no valid input or output stream by port identifier.
     * @exception IOException If the port streams cannot be obtained.
     */

    public SerialPortConnector(String mode) throws
            PortConfigException, PortInUseException, NoSuchPortException, UnsupportedCommOperationException, IOException
    {
        this.mode = mode;

        portIdentifier = null;
        port = null;
        // The field is static, so every new connector replaces the settings seen by all instances.
        settings = MainFrame.getSettings();

        try
        {
            // The mode comparison is case-sensitive, and any string other than "Slave" opens the
            // fixed test port. A null mode throws NullPointerException here.
            if (mode.equals("Slave"))
                portIdentifier = findPortIdentifier();
            else
                portIdentifier = CommPortIdentifier.getPortIdentifier("/dev/ttyS1");

            // The timeout is the number of ms to wait for the port to open before
            // throwing the PortInUseException.

            if (mode.equals("Slave"))
                port = (SerialPort)portIdentifier.open("ModSlaveSim", 1000);
            else
                port = (SerialPort)portIdentifier.open("TestSim", 1000);

            // The port is configured before its streams are fetched. If configuration fails, the
            // port is closed first so that it is not left owned by this application.
            try
            {
                configurePort();
            }//end try

            catch (UnsupportedCommOperationException ex)
            {
                closePort(port);
                throw ex;
            }

            InputStream inputStream;

            // Each failure path closes the port before throwing, so a failed constructor leaves no
            // open port behind.
            try
            {
                inputStream = port.getInputStream();

                if (inputStream == null)
                {
                    closePort(port);
                    throw new PortConfigException("Port does not allow reading");
                }

                OutputStream outputStream = port.getOutputStream();

                if (outputStream == null)
                {
                    closePort(port);
                    throw new PortConfigException("Port does not allow writing");
                }
            }

            catch (java.io.IOException ex)
            {
                closePort(port);
                throw ex;
            }
        }
        // Thrown when the port has already been opened elsewhere.

        catch (PortInUseException ex)
        {
            Object ownerName = portIdentifier.getCurrentOwner();
            if(ownerName == null)
            {
            }//end if
            // The port may still be null if open itself threw; closePort ignores null.
            closePort(port);
            throw ex;
        }

        catch (NoSuchPortException ex)
        {
            // Lookup failure happens before open, so port is normally null here; closePort ignores
            // null.
            closePort(port);
            throw ex;
        }
    }

    /**
     * Return CommPortIdentifier for serial port being used for connection.
     * @return CommPortIdentifier for the serial port.
     * @exception NoSuchPortException If there is no devices available for the mode and port number.
     */

    public static CommPortIdentifier findPortIdentifier() throws NoSuchPortException
    {
        // The port name comes from the current settings at call time, not from the static field.
        return CommPortIdentifier.getPortIdentifier(MainFrame.getSettings().getPortName());
    }

    /**
     * Close the given serial port.
     * Objects of this class must be consistent even if constructor throws an exception, so it must free resources.
     * @param port The serial port to be closed
     */

    private synchronized void closePort(SerialPort port)
    {
        if (port != null) port.close();
    }

    /**
     * Set the configuration of the open serial port.
     * @exception UnsupportedCommOperationException If any of the settings are not supported by the device.
     */

    public void configurePort() throws UnsupportedCommOperationException
    {
        // Non-numeric baud rate, data bits or stop bits make parseInt throw NumberFormatException,
        // which is not caught here.
        Settings settings = MainFrame.getSettings();
        // Get port parameters from settings
        int baudRate = Integer.parseInt(settings.getBaudRate());
        int dataBits  = Integer.parseInt(settings.getDataBits());
        int stopBits  = Integer.parseInt(settings.getStopBits());
        int parity = SerialPort.PARITY_NONE;

        // Matching is case-sensitive. Any other parity text throws IllegalArgumentException before
        // the port is touched.
        if (settings.getParity().equals("None"))
            parity = SerialPort.PARITY_NONE;
        else
        if (settings.getParity().equals("Odd"))
            parity = SerialPort.PARITY_ODD;
        else
        if (settings.getParity().equals("Even"))
            parity = SerialPort.PARITY_EVEN;
        else
            throw new IllegalArgumentException();

        // Set Parameters onto port
        port.setSerialPortParams(baudRate, dataBits, stopBits, parity);
    }


    /**
     * Returns current serial port.
     * @return Current serial port.
     */

    public SerialPort getPort()
    {
        return port;
    }
}
