package io.transport;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Synchronized wrapper around input/output streams.
 * <p/>
 * All operations can be concurrent (mt-safe).
 * Input and output streams can be changed dynamically, so any
 * your input/output stream code can become invalid if you change
 * streams simultaneously or directly access raw streams.
 */

public class Transport {

    protected InputStream input;
    protected OutputStream output;
    protected int firstByteTimeout = 0;
    protected int interByteTimeout = 0;

    public Transport() {
        setStreams(null, null);
    }

    public Transport(InputStream input, OutputStream output) {
        setStreams(input, output);
    }

    public synchronized void setStreams(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    /**
     * Close connection.
     *
     * @throws java.io.IOException if closing a stream fails.
     */
    public synchronized void close() throws IOException {
        // Each field is cleared before its stream is closed, so a failing close still leaves the
        // transport closed; if the input fails to close, the output is not closed.
        InputStream input = this.input;
        this.input = null;
        if (input != null) {
            input.close();
        }
        OutputStream output = this.output;
        this.output = null;
        if (output != null) {
            output.close();
        }
    }

    /**
     * Write a byte to the stream.
     *
     * @param data outgoing byte
     * @throws java.io.IOException on stream error.
     */
    public synchronized void writeByte(int data) throws IOException {
        // Goes through write(byte[],int,int), so subclass rules such as serial RTS handling also
        // apply to single bytes.
        byte[] buf = new byte[1];
        buf[0] = (byte) data;
        write(buf, 0, 1);
    }

    /**
     * Write a byte block to the stream.
     *
     * @param buf source byte array
     * @throws java.io.IOException on stream error.
     */
    public synchronized void writeAll(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }

    /**
     * Write a byte block to the stream.
     *
     * @param buf byte array
     * @param off offset in the byte array where is byte to write
     * @param len number of bytes to write
     * @throws java.io.IOException on stream error.
     */
    public synchronized void write(byte[] buf, int off, int len) throws IOException {
        OutputStream output = this.output;
        if (output == null) throw new EOFException("Connection closed");
        output.write(buf, off, len);
    }

    /**
     * Read a byte from the stream.
     * <p/>
     * Method blocks until any first byte or a timeout.
     *
     * @return read byte
     * @throws java.io.IOException i/o error or finished connection.
     */
    public synchronized int readByte() throws IOException {
        // A timeout or closed stream comes back as an exception from read, never as a value.
        byte[] buf = new byte[1];
        read(buf, 0, 1);
        return (int) (buf[0] & 0xFF);
    }

    /**
     * Read a block of bytes from the stream.
     * <p/>
     * Method blocks until length of the given array or a timeout.
     *
     * @param buf source byte array.
     * @return amount of real read bytes.
     * @throws java.io.IOException i/o error or finished connection.
     */
    public synchronized int read(byte buf[]) throws IOException {
        return read(buf, 0, buf.length);
    }

    /**
     * Read a block of bytes from the stream.
     * <p/>
     * If fewer than 'len' bytes arrive and no inter-byte timeout is set,
     * InterruptedIOException is thrown with its bytesTransferred field set.
     *
     * @param buf source byte array.
     * @param off offset in array to put the byte.
     * @param len length to read.
     * @return amount of real read bytes.
     * @throws java.io.IOException i/o error or finished connection.
     */
    public synchronized int read(byte buf[], int off, int len) throws IOException {
        // The field is copied to a local so a concurrent setStreams cannot swap the stream partway
        // through.
        InputStream input = this.input;
        if (input == null) throw new EOFException("Connection closed");
        if (len == 0) return 0;
        int count = input.read(buf, off, len);
        if (count < 0) throw new EOFException("Connection closed");
        // When an inter-byte timeout is set, a short count is a normal result and is simply
        // returned.
        if ((count != len) && (interByteTimeout == 0)) {
            InterruptedIOException e = new InterruptedIOException();
            e.bytesTransferred = count;
            throw e;
        }
        return count;
    }

    // Reads up to len bytes one by one; stops at end of stream or on a timeout.
    protected synchronized int readRemaining(byte buf[], int off, int len) throws IOException {
        InputStream input = this.input;
        if (input == null) throw new EOFException("Connection closed");
        if (len == 0) return 0;
        int count = 0;
        try {
            while (count < len) {
                int b = input.read();
                if (b < 0) return count;
                buf[off + count] = (byte) b;
                count++;
            }
        } catch (InterruptedIOException ignore) {
        }
        return count;
    }

    /**
     * Read available bytes from the stream.
     * <p/>
     * Method tries to fill given buffer by available data.
     *
     * @param buf source byte array.
     * @return amount of real read bytes.
     * @throws java.io.IOException i/o error or finished connection.
     */
    public synchronized int readAvailable(byte[] buf) throws IOException {
        InputStream input = this.input;
        if (input == null) throw new EOFException("Connection closed");
        int available = input.available();
        // Returns 0 without blocking when nothing is waiting, and never reads more than the buffer
        // holds.
        if (available == 0) return 0;
        if (available > buf.length) available = buf.length;
        return read(buf, 0, available);
    }

    public void setFirstByteTimeout(int timeout) {
        this.firstByteTimeout = timeout;
    }

    public int getFirstByteTimeout() {
        return firstByteTimeout;
    }

    public void setInterByteTimeout(int timeout) {
        this.interByteTimeout = timeout;
    }

    public int getInterByteTimeout() {
        return interByteTimeout;
    }

    /**
     * Line rate in bits per second, used to time frames; a stream with no line rate reports a
     * high one.
     */
    public int getBitRate() {
        return 10000000;
    }
}
