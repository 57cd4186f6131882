/*
 * Carries Transport reads and writes over a Socket, using its streams and its SO_TIMEOUT for both
 * timeouts. With no inter-byte timeout a read is one bulk read through the base class. Otherwise
 * the first byte is read with firstByteTimeout and the rest byte by byte with interByteTimeout.
 */
package io.transport;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class SocketTransport extends Transport {
    private Socket socket;

    public SocketTransport(Socket socket) throws IOException {
        this.socket = socket;
        input = socket.getInputStream();
        output = socket.getOutputStream();
    }

    public int getBitRate() {
        return 10000000;
    }

    public synchronized int read(byte[] buf, int off, int len) throws IOException {
        Socket sock = this.socket;
        InputStream input = this.input;
        if (sock == null || input == null) throw new EOFException("Connection closed");
        if (len == 0) return 0;
        // A firstByteTimeout of 0 means no limit on the wait for the first byte.
        sock.setSoTimeout(firstByteTimeout);
        if (interByteTimeout == 0) return super.read(buf, off, len);
        int b = input.read();
        if (b < 0) throw new EOFException("Connection closed");
        buf[off] = (byte)b;
        socket.setSoTimeout(interByteTimeout);
        // A socket timeout raises an InterruptedIOException, which readRemaining catches, so the
        // count so far is returned.
        return 1 + readRemaining(buf, off + 1, len - 1);
    }

    public synchronized void close() throws IOException {
        Socket sock = socket;
        // Fields are cleared before the socket is closed, so concurrent reads and writes see the
        // connection as closed.
        socket = null;
        input = null;
        output = null;
        if (sock != null) {
            sock.close();
        }
    }
}
