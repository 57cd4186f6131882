/*
 * Carries no data: each read sleeps for firstByteTimeout and then throws InterruptedIOException,
 * writes are discarded and close does nothing.
 */
package io.transport;

import java.io.IOException;
import java.io.InterruptedIOException;

public class TimeoutTransport extends Transport {
    public void setFirstByteTimeout(int timeout) {
        this.firstByteTimeout = timeout;
    }

    public int getBitRate() {
        return 10000000;
    }

    public synchronized int read(byte[] buf, int off, int len) throws IOException {
        try {
            Thread.sleep(firstByteTimeout);
        } catch (InterruptedException ignore) {}
        throw new InterruptedIOException();
    }

    public void write(byte[] buf, int off, int len) throws IOException {}

    public void close() {}
}
