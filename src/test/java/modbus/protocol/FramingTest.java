/*
 * Feeds RTU and ASCII frames to a Connection through a fake serial line and captures what it
 * sends, checking checksums, decoding, encoding and the error detail for bad frames. Line hands
 * out bursts of bytes; a read never crosses from one burst into the next, and once all bursts are
 * used it throws InterruptedIOException like a timed-out port, which marks the silent gap between
 * frames. connection resets the shared output buffer each time, so each check sees only the bytes
 * sent since then.
 */
package modbus.protocol;

import static org.junit.jupiter.api.Assertions.*;

import io.transport.Transport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.jupiter.api.Test;

/**
 * RTU and ASCII framing as a serial line delivers it: bursts of bytes with silent gaps between.
 */
class FramingTest
{
    /** Hands out one burst a read; with none left the read times out, as a silent line does. */
    static class Line extends InputStream
    {
        /**
         * Bursts not yet started; current is the burst being read and pos the next byte in it.
         */
        final Deque<byte[]> bursts = new ArrayDeque<byte[]>();
        byte[] current = new byte[0];
        int pos;

        Line(byte[]... bursts)
        {
            for (byte[] b : bursts)
                this.bursts.add(b);
        }

        public int read() throws InterruptedIOException
        {
            // A new burst is taken only once the current one is used up.
            if (pos == current.length)
            {
                if (bursts.isEmpty())
                    throw new InterruptedIOException("timed out");
                current = bursts.poll();
                pos = 0;
            }
            return current[pos++] & 0xFF;
        }

        public int read(byte[] buf, int off, int len) throws InterruptedIOException
        {
            int count = 0;
            // Reads at least one byte, which may throw, and stops at the end of the current burst
            // even if len is not reached, so each burst boundary shows up as a short read.
            do
                buf[off + count++] = (byte)read();
            while (count < len && pos < current.length);
            return count;
        }
    }

    /**
     * Static buffer of everything the connection writes, cleared by connection.
     */
    static ByteArrayOutputStream sent = new ByteArrayOutputStream();

    static Connection connection(ModbusTransport codec, byte[]... bursts)
    {
        sent.reset();
        return new Connection(new Transport(new Line(bursts), sent), codec);
    }

    static byte[] ascii(String text)
    {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] bytes(int... values)
    {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = (byte)values[i];
        return result;
    }

    @Test
    void rtuFramesCarryACrcLowByteFirst() throws Exception
    {
        // One burst holding unit 1, function 3, data 0 0 0 10, and the CRC with its low byte
        // first.
        ModbusRequest request = connection(new RtuMessageCodec(), bytes(1, 3, 0, 0, 0, 10, 0xC5, 0xCD))
            .receiveRequest();
        assertEquals(1, request.getSlaveId());
        assertEquals(3, request.getFunctionCode());
        assertArrayEquals(bytes(0, 0, 0, 10), request.getData());

        Connection c = connection(new RtuMessageCodec());
        ModbusResponse response = new ModbusResponse(1, 3);
        response.writeBytes(bytes(2, 0x12, 0x34));
        c.sendFrame(response);
        // The sent frame is unit, function, the written bytes, then the CRC, low byte first.
        assertArrayEquals(bytes(1, 3, 2, 0x12, 0x34, 0xB5, 0x33), sent.toByteArray());
    }

    @Test
    void rtuDropsAFrameWithABadCrcAndFindsTheFrameAfterAGap() throws Exception
    {
        ModbusException e = assertThrows(ModbusException.class,
            () -> connection(new RtuMessageCodec(), bytes(1, 3, 0, 0, 0, 10, 0xC5, 0xCE)).receiveRequest());
        // The last CRC byte differs from the good frame's by one, so the frame is refused with
        // error code 11 and this detail.
        assertEquals(11, e.getErrorCode());
        assertEquals("Invalid CRC", e.getDetail());

        // noise, a gap, then a good frame
        ModbusRequest request = connection(new RtuMessageCodec(), bytes(0x55, 0x66),
                                           bytes(1, 3, 0, 0, 0, 10, 0xC5, 0xCD)).receiveRequest();
        // The two noise bytes arrive as their own burst; the gap after them lets the codec discard
        // them and decode the next burst.
        assertArrayEquals(bytes(0, 0, 0, 10), request.getData());

        // a full buffer of noise arriving a byte a read
        byte[][] noise = new byte[260][];
        // 260 bursts of one byte each give a short read every time; with no valid frame among
        // them, receiving ends with error 11.
        for (int i = 0; i < noise.length; i++)
            noise[i] = bytes(0x55);
        e = assertThrows(ModbusException.class, () -> connection(new RtuMessageCodec(), noise).receiveRequest());
        assertEquals(11, e.getErrorCode());
    }

    @Test
    void asciiFramesAreHexLinesWithAnLrc() throws Exception
    {
        // A colon, hex digits for unit, function and data, the LRC byte, then CR LF.
        ModbusRequest request = connection(new AsciiMessageCodec(), ascii(":01030000000AF2\r\n"))
            .receiveRequest();
        assertEquals(3, request.getFunctionCode());
        assertArrayEquals(bytes(0, 0, 0, 10), request.getData());
        // Lower-case hex digits decode the same.
        assertArrayEquals(bytes(0, 0, 0, 10),
            connection(new AsciiMessageCodec(), ascii(":01030000000af2\r\n")).receiveRequest().getData());

        Connection c = connection(new AsciiMessageCodec());
        ModbusResponse response = new ModbusResponse(1, 3);
        response.writeBytes(bytes(2, 0x12, 0x34));
        c.sendFrame(response);
        // Encoding writes upper-case hex and appends the LRC and CR LF.
        assertEquals(":0103021234B4\r\n", sent.toString(StandardCharsets.US_ASCII));
    }

    @Test
    void asciiDropsBadLinesWithTheReason()
    {
        // Each case changes one thing in the good line: the LRC, the order of CR and LF, the start
        // character, one non-hex digit, or a dropped LF, which leaves 16 characters.
        String[][] cases = {
            {":01030000000AF3\r\n", "Invalid LRC"},
            {":01030000000AF2\n\r", "CR/LF terminator missing"},
            {"?01030000000AF2\r\n", "No ':' at start of message"},
            {":0103000G000AF2\r\n", "Non-hex character in message"},
            {":01030000000AF2\r", "Invalid packet length: 16 chars"},
        };
        for (String[] bad : cases)
        {
            ModbusException e = assertThrows(ModbusException.class,
                () -> connection(new AsciiMessageCodec(), ascii(bad[0])).receiveRequest(), bad[0]);
            assertEquals(11, e.getErrorCode());
            assertEquals(bad[1], e.getDetail(), bad[0]);
        }
    }
}
