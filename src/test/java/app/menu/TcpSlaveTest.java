/*
 * Runs the program as a Modbus slave on a free local port and acts as the master over a plain
 * socket, building Modbus TCP frames, and RTU frames with their CRC, by hand. The tests cover
 * reading and writing holding registers, exception responses, RTU frames for another unit, refusal
 * to connect with an inconsistent table, the trace window, and the program's test client talking
 * to a peer. setUp picks the port, connect configures the dialogs and ticks Connected, and open
 * retries until the slave listens. The after-each hook closes the master socket and unticks
 * Connected, then waits until updating stops.
 */
package app.menu;

import static app.menu.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import data.Data;
import data.Register;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TcpSlaveTest
{
    /**
     * Free port found in setUp and used by both the program and the master socket.
     */
    int port;
    Socket master;

    @BeforeEach
    void setUp() throws Exception
    {
        // Binding port 0 lets the system choose a free port; the probe socket is closed straight
        // away so the program can bind that port.
        try (ServerSocket probe = new ServerSocket(0))
        {
            port = probe.getLocalPort();
        }
    }

    @AfterEach
    void disconnect() throws Exception
    {
        // The master socket is closed first so the slave's connection ends before Connected is
        // unticked.
        if (master != null)
            master.close();
        JCheckBox connected = StatementTest.box("Connected");
        if (connected.isSelected())
        {
            onEdt(connected::doClick);
            waitUntil("disconnected", () -> !MainFrame.isUpdating());
        }
    }

    /** Sets the socket interface, the packet type and the port, then ticks Connected. */
    void connect(String packetType) throws Exception
    {
        onEdt(() -> {
            // These fields are set on the event thread; the packet type selects TCP or RTU framing
            // on the socket.
            MainFrame.getInterfaceDialog().packetBox.setSelectedItem(packetType);
            MainFrame.getSocketSettingsDialog().hostField.setText("127.0.0.1");
            MainFrame.getSocketSettingsDialog().portField.setText(String.valueOf(port));
        });
        click(StatementTest.box("Connected"));
    }

    /** A master's socket to the running slave. */
    Socket open() throws Exception
    {
        // The slave may not be listening yet when Connected has just been ticked, so refused
        // connections are retried every 50 ms for up to 10 s; the 5 s read timeout keeps a missing
        // reply from hanging the test.
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            try
            {
                Socket s = new Socket("127.0.0.1", port);
                s.setSoTimeout(5000);
                return s;
            }
            catch (ConnectException e)
            {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(50);
            }
        }
    }

    /** Sends a Modbus TCP request and returns the response's function code and data. */
    static int[] tcp(Socket s, int unit, int... pdu) throws IOException
    {
        // MBAP header of seven bytes: transaction id 0x0011 in bytes 0 and 1, protocol id 0 in
        // bytes 2 and 3, and a length in bytes 4 and 5 counting the unit byte plus the PDU, then
        // the unit id; only the low length byte is set, so the PDU must stay under 255 bytes.
        byte[] frame = new byte[7 + pdu.length];
        frame[1] = 0x11;
        frame[5] = (byte)(pdu.length + 1);
        frame[6] = (byte)unit;
        for (int i = 0; i < pdu.length; i++)
            frame[7 + i] = (byte)pdu[i];
        s.getOutputStream().write(frame);
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] header = new byte[7];
        in.readFully(header);
        // The reply must echo the transaction id and the unit; its length field minus the unit
        // byte gives the number of PDU bytes that follow.
        assertEquals(0x11, header[1]);
        assertEquals(unit, header[6]);
        byte[] response = new byte[(header[5] & 0xFF) - 1];
        in.readFully(response);
        return unsigned(response);
    }

    /**
     * Maps signed Java bytes to 0 to 255 so that responses compare with plain int arrays.
     */
    static int[] unsigned(byte[] bytes)
    {
        int[] result = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            result[i] = bytes[i] & 0xFF;
        return result;
    }

    /**
     * Modbus CRC-16 over the first length bytes: starting at 0xFFFF, each byte is XORed into the
     * low end, then the value is shifted right eight times, with 0xA001 XORed in whenever a 1 bit
     * falls out.
     */
    static int crc(byte[] buffer, int length)
    {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++)
        {
            crc ^= buffer[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = ((crc & 1) != 0) ? (crc >> 1) ^ 0xA001 : crc >> 1;
        }
        return crc;
    }

    /** An RTU frame: unit, function code and data, then the CRC low byte first. */
    static byte[] rtu(int unit, int... pdu)
    {
        // The frame is the unit byte, the PDU and two CRC bytes; the CRC covers pdu.length + 1
        // bytes, the unit and the PDU.
        byte[] frame = new byte[pdu.length + 3];
        frame[0] = (byte)unit;
        for (int i = 0; i < pdu.length; i++)
            frame[1 + i] = (byte)pdu[i];
        int crc = crc(frame, pdu.length + 1);
        frame[pdu.length + 1] = (byte)crc;
        frame[pdu.length + 2] = (byte)(crc >> 8);
        return frame;
    }

    /** Reads an RTU response of the expected length and checks its CRC. */
    static int[] readRtu(InputStream in, int length) throws IOException
    {
        // readNBytes returns fewer bytes only at end of stream, which the length check catches;
        // the last two bytes must match the CRC of the rest, low byte first, and they are stripped
        // from the result.
        byte[] frame = new DataInputStream(in).readNBytes(length);
        assertEquals(length, frame.length);
        int crc = crc(frame, length - 2);
        assertEquals(crc & 0xFF, frame[length - 2] & 0xFF);
        assertEquals(crc >> 8, frame[length - 1] & 0xFF);
        return unsigned(Arrays.copyOf(frame, length - 2));
    }

    @Test
    void aMasterReadsAndWritesTheTableOverTcp() throws Exception
    {
        start();
        // Three int16 registers at addresses 0 to 2; address 0 holds 258, which is the bytes 1, 2.
        RegistersTest.addInt16("0", "3");
        onEdt(() -> Data.getRegister(0).setValue(258));
        // Sets the writable flag of row 1, as the wait confirms, so address 1 accepts writes and
        // address 0 does not.
        RegistersTest.edit(Boolean.TRUE, 1, 5);
        waitUntil("writable", () -> Data.getRegister(1).isWritable());
        connect("TCP");
        master = open();

        // Function 3 reading two registers from address 0 returns byte count 4, then 258 as 1, 2
        // and address 1's 0 as 0, 0.
        assertArrayEquals(new int[] {3, 4, 1, 2, 0, 0}, tcp(master, 1, 3, 0, 0, 0, 2));
        // Function 4 returns the same value, so input-register reads are answered from the same
        // table.
        assertArrayEquals(new int[] {4, 2, 1, 2}, tcp(master, 1, 4, 0, 0, 0, 1));
        // register 0 is not writable
        assertArrayEquals(new int[] {0x86, 2}, tcp(master, 1, 6, 0, 0, 0, 9));
        // A successful function 6 write echoes the address and value; the earlier 0x86 is function
        // 6 with the exception bit set, with exception code 2.
        assertArrayEquals(new int[] {6, 0, 1, 0, 9}, tcp(master, 1, 6, 0, 1, 0, 9));
        waitUntil("written", () -> Data.getRegister(1).getValue() == 9);
        assertEquals("9", get(() -> MainFrame.getRegisterTable().getValueAt(1, 2)));
        // Reading coils with function 1 is answered by exception code 2 for this int16 table.
        assertArrayEquals(new int[] {0x81, 2}, tcp(master, 1, 1, 0, 0, 0, 1));

        onEdt(StatementTest.box("Connected")::doClick);
        // A refused connection shows that the listener has closed after Connected was unticked.
        waitUntil("port closed", () -> {
            try (Socket s = new Socket("127.0.0.1", port)) { return false; }
            catch (IOException e) { return true; }
        });
        assertFalse(MainFrame.isUpdating());
    }

    @Test
    void rtuFramingOverTcpAndAWrongUnitGetsNoAnswer() throws Exception
    {
        start();
        RegistersTest.addInt16("10", "1");
        // Address 10 holds 0x1234 for the RTU read below.
        onEdt(() -> Data.getRegister(0).setValue(0x1234));
        connect("RTU");
        master = open();
        OutputStream out = master.getOutputStream();
        // Unit 9 is not this slave, so no reply arrives within 300 ms.
        out.write(rtu(9, 3, 0, 10, 0, 1));
        Thread.sleep(300);
        assertEquals(0, master.getInputStream().available());
        // frames are told apart by the gap between them
        out.write(rtu(1, 3, 0, 10, 0, 1));
        // Seven bytes: unit, function, byte count 2, the value 0x12 0x34, then two CRC bytes that
        // readRtu checks and strips.
        assertArrayEquals(new int[] {1, 3, 2, 0x12, 0x34}, readRtu(master.getInputStream(), 7));
    }

    @Test
    void anInconsistentTableRefusesToConnect() throws Exception
    {
        start();
        Register far = new Register();
        far.setAddress(70000);
        far.setType("int16");
        far.setRadix("10");
        far.setLabel("");
        // Added directly through Data on the event thread, with its checked exception wrapped
        // because the lambda cannot throw it; address 70000 lies outside every address space.
        onEdt(() -> { try { Data.addRegister(far, false); } catch (Exception e) { throw new RuntimeException(e); } });
        connect("TCP");
        // Connecting checks the table first and reports the address; the box ends up unticked and
        // updating never starts.
        assertEquals("Address 70000 is not in any address space", answer("ModSlaveSim: Error", "OK"));
        assertFalse(get(StatementTest.box("Connected")::isSelected));
        assertFalse(MainFrame.isUpdating());
    }

    @Test
    void theTraceShowsRequestsAndResponsesInHexAndDecoded() throws Exception
    {
        start();
        RegistersTest.addInt16("0", "1");
        // Tracing is switched on before connecting so that the exchange is recorded.
        onEdt(MainFrame.getSettingsDialog().traceCheckBox::doClick);
        connect("TCP");
        master = open();
        tcp(master, 1, 3, 0, 0, 0, 1);

        menu("View", "View Tracing");
        dialog("Trace output");
        JTextArea trace = MainFrame.getTraceLog().traceArea;
        waitUntil("response traced", () -> MainFrame.getTraceLog().getText().contains("Response: "));
        String text = MainFrame.getTraceLog().getText();
        // The request line gives unit, function, four data bytes, and id 17, which is the 0x11 set
        // by tcp, then the data in hex; the response line carries byte count 2 and the value 0.
        assertTrue(text.contains("< slave 1 func 3 len 4 id 17: 00 00 00 01"), text);
        assertTrue(text.contains("Request: Read Holding Registers: address 0, count 1"), text);
        assertTrue(text.contains("> slave 1 func 3 len 3 id 17: 02 00 00"), text);
        assertTrue(text.contains("Response: Read Holding Registers: byte count 2, data bytes 2"), text);

        click(button(dialog("Trace output"), "Clear"));
        waitUntil("cleared", () -> trace.getText().isEmpty());
    }

    @Test
    void theTestClientExchangesBytesWithItsPeerAndReportsFailures() throws Exception
    {
        // Here the program is the client: with nothing listening on the port the connection is
        // refused, and the box unticks itself.
        start("Test");
        JCheckBox connected = StatementTest.box("Connected");
        onEdt(() -> MainFrame.getSocketSettingsDialog().portField.setText(String.valueOf(port)));
        // nothing listens yet
        click(StatementTest.box("Connected"));
        assertTrue(answer("SocketClient: Socket Connection", "OK").contains("refused"));
        waitUntil("unticked", () -> !connected.isSelected());

        try (ServerSocket peer = new ServerSocket(port))
        {
            // On connecting, the client sends 3 4 5 6; after the peer sends 7 8, the next four
            // bytes it sends start with those received bytes, followed by 5 6.
            click(connected);
            Socket echo = peer.accept();
            byte[] received = new DataInputStream(echo.getInputStream()).readNBytes(4);
            assertArrayEquals(new byte[] {3, 4, 5, 6}, received);
            echo.getOutputStream().write(new byte[] {7, 8});
            byte[] next = new DataInputStream(echo.getInputStream()).readNBytes(4);
            assertArrayEquals(new byte[] {7, 8, 5, 6}, next);
            echo.close();
            // When the peer closes, the client reports that the other end closed and unticks
            // Connected.
            assertEquals("Other end closed", answer("SocketClient: Socket Connection", "OK"));
            waitUntil("unticked", () -> !connected.isSelected());

            // unticking ends the exchange without a message
            click(connected);
            Socket second = peer.accept();
            second.setSoTimeout(5000);
            assertEquals(4, second.getInputStream().readNBytes(4).length);
            click(StatementTest.box("Connected"));
            // Unticking closes the client socket, so the peer reads end of stream, and no message
            // follows.
            assertEquals(-1, second.getInputStream().read());
            Thread.sleep(300);
            assertFalse(showing("SocketClient"));
        }
        finally
        {
            // Starts the program again with the plain start so that later tests do not get the
            // client set-up.
            start();
        }
    }
}
