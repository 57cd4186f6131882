/*
 * Runs the simulator's serial slave against a real pair of pseudo-terminals made by socat: the
 * slave opens one linked path, and the test writes requests to the other and reads the replies
 * from it. setUp starts the frame, waits for both links, opens the master end, and adds int16
 * registers at 0 and 1, with 0x1234 in the first and write access on the second. Each test picks
 * RTU or ASCII framing and a port, then ticks Connected. tearDown unticks it and waits for
 * updating to stop before closing the streams and ending socat. RTU frames are built and parsed
 * with TcpSlaveTest.rtu and readRtu.
 */
package app.menu;

import static app.menu.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import data.Data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The serial slave on one end of a socat pseudo-terminal pair; the test is the master on the other.
 */
class SerialSlaveTest
{
    @TempDir
    File dir;

    Process socat;
    File slaveEnd;
    File masterEnd;
    FileOutputStream toSlave;
    InputStream fromSlave;
    JCheckBox connected;

    @BeforeEach
    void setUp() throws Exception
    {
        start();
        slaveEnd = new File(dir, "slave");
        masterEnd = new File(dir, "master");
        // raw,echo=0 stops the terminal layer from changing or echoing bytes, so the test reads
        // exactly what the slave wrote. Each link= gives a pty a fixed path in the temp directory.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + slaveEnd, "pty,raw,echo=0,link=" + masterEnd)
            .redirectErrorStream(true).start();
        // socat creates the links after it starts, so they are awaited before being opened.
        waitUntil("pseudo-terminals", () -> slaveEnd.exists() && masterEnd.exists());
        // Both streams use the master end; the slave end is only given to the simulator as its
        // port name.
        toSlave = new FileOutputStream(masterEnd);
        fromSlave = new FileInputStream(masterEnd);
        connected = StatementTest.box("Connected");
        RegistersTest.addInt16("0", "2");
        // Register 0 answers reads with 0x1234, and register 1 is made writable for the write
        // requests.
        onEdt(() -> Data.getRegister(0).setValue(0x1234));
        RegistersTest.edit(Boolean.TRUE, 1, 5);
        waitUntil("writable", () -> Data.getRegister(1).isWritable());
    }

    @AfterEach
    void tearDown() throws Exception
    {
        // Only if the test left the port connected; the wait makes sure the slave has stopped
        // before its pty goes away.
        if (connected.isSelected())
        {
            click(connected);
            waitUntil("disconnected", () -> !MainFrame.isUpdating());
        }
        toSlave.close();
        fromSlave.close();
        socat.destroy();
        socat.waitFor();
    }

    /** Chooses the serial interface, the packet type and the port, then ticks Connected. */
    void connect(String packetType, String port) throws Exception
    {
        onEdt(() -> {
            MainFrame.getInterfaceDialog().interfaceBox.setSelectedItem("Serial");
            MainFrame.getInterfaceDialog().packetBox.setSelectedItem(packetType);
            // The port is typed into the combo box editor, so any path can be used, not only a
            // listed one.
            MainFrame.getSerialSettingsDialog().portBox.getEditor().setItem(port);
        });
        click(connected);
    }

    /** Reads what the slave sends until the count is reached or a second has passed. */
    byte[] receive(int count) throws Exception
    {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // The deadline is 3000 ms. available() is polled so that a read never blocks past it, and
        // the result may be shorter than count.
        long end = System.currentTimeMillis() + 3000;
        while (received.size() < count && System.currentTimeMillis() < end)
        {
            if (fromSlave.available() > 0)
                received.write(fromSlave.read());
            else
                Thread.sleep(5);
        }
        return received.toByteArray();
    }

    @Test
    void anRtuMasterReadsAndWritesRegisters() throws Exception
    {
        connect("RTU", slaveEnd.getPath());
        waitUntil("connected", () -> MainFrame.isUpdating() && MainFrame.getSerialWorker() != null);
        // Reads two registers from 0. The reply is slave, function, byte count 4, then 0x12 0x34
        // and 0 0, plus two CRC bytes: 9 bytes in all.
        toSlave.write(TcpSlaveTest.rtu(1, 3, 0, 0, 0, 2));
        assertArrayEquals(new int[] {1, 3, 4, 0x12, 0x34, 0, 0},
                          TcpSlaveTest.readRtu(new java.io.ByteArrayInputStream(receive(9)), 9));
        // Function 6 writes 0x2A = 42 to register 1, and the reply echoes the request: 6 bytes
        // plus the CRC makes 8.
        toSlave.write(TcpSlaveTest.rtu(1, 6, 0, 1, 0, 0x2A));
        assertArrayEquals(new int[] {1, 6, 0, 1, 0, 0x2A},
                          TcpSlaveTest.readRtu(new java.io.ByteArrayInputStream(receive(8)), 8));
        waitUntil("written", () -> Data.getRegister(1).getValue() == 42);
        // a frame with a bad CRC gets no answer
        byte[] bad = TcpSlaveTest.rtu(1, 3, 0, 0, 0, 1);
        // Flips the lowest bit of the last CRC byte.
        bad[bad.length - 1] ^= 1;
        toSlave.write(bad);
        // No byte arrives before the deadline.
        assertEquals(0, receive(1).length);
    }

    @Test
    void anAsciiMasterReadsAndWritesRegisters() throws Exception
    {
        connect("ASCII", slaveEnd.getPath());
        waitUntil("connected", () -> MainFrame.isUpdating() && MainFrame.getSerialWorker() != null);
        // Reads one register at 0. The reply has byte count 02 and 1234 between ':' and CR LF, 15
        // characters in all; the echoed write reply has 17.
        toSlave.write(":010300000001FB\r\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals(":0103021234B4\r\n", new String(receive(15), StandardCharsets.US_ASCII));
        toSlave.write(":01060001002ACE\r\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals(":01060001002ACE\r\n", new String(receive(17), StandardCharsets.US_ASCII));
        waitUntil("written", () -> Data.getRegister(1).getValue() == 42);
    }

    @Test
    void aPortThatDoesNotExistIsRefused() throws Exception
    {
        // The failed open shows an error, unticks Connected and leaves updating off.
        connect("RTU", "/dev/no-such-port");
        String text = answer("ModSlaveSim: Error", "OK");
        assertTrue(text.startsWith("Can't open port: /dev/no-such-port\n"), text);
        waitUntil("unticked", () -> !connected.isSelected());
        assertFalse(MainFrame.isUpdating());
    }

    @Test
    void settingsChangedWhileConnectedReachThePort() throws Exception
    {
        connect("RTU", slaveEnd.getPath());
        waitUntil("connected", () -> MainFrame.isUpdating() && MainFrame.getSerialConnection() != null);
        SerialSettingsDialog serial = MainFrame.getSerialSettingsDialog();
        // The port can't be changed while connected.
        assertFalse(get(serial.portBox::isEnabled));
        onEdt(() -> {
            serial.speedBox.setSelectedItem("19200");
            serial.parityBox.setSelectedItem("Even");
            serial.dataBitsBox.setSelectedItem("7");
            serial.stopBitsBox.setSelectedItem("2");
        });
        // The values picked while connected are read back from the open javax.comm port, and the
        // transport's bit rate follows the speed.
        javax.comm.SerialPort port = MainFrame.getSerialConnection().getPort();
        assertEquals(19200, port.getBaudRate());
        assertEquals(javax.comm.SerialPort.PARITY_EVEN, port.getParity());
        assertEquals(7, port.getDataBits());
        assertEquals(javax.comm.SerialPort.STOPBITS_2, port.getStopBits());
        assertEquals(19200, MainFrame.getSerialTransport().getBitRate());
        // Switching RTS to High while connected must not raise an error dialog.
        onEdt(() -> serial.rtsBox.setSelectedItem("High"));
        assertFalse(showing("ModSlaveSim: Error"));
    }
}
