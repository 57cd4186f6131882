/*
 * Carries Transport reads and writes over a javax.comm serial port. The constructor registers for
 * port events and checks that the driver accepts receive timeout and threshold. It then takes the
 * port's streams and applies the default flow mode. Reads wait up to firstByteTimeout for the
 * first byte, then collect the rest with interByteTimeout through readRemaining. In flowRtsOff
 * mode each write raises RTS, waits for the estimated line time and then drops it. close clears
 * port, after which read and write throw EOFException while the setters only record their values.
 */
package io.transport;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.TooManyListenersException;

import app.util.ErrorText;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

public class SerialTransport extends Transport implements SerialPortEventListener {
    /**
     * flowHardware turns on RTS/CTS handshaking; the other modes turn it off and set RTS directly:
     * flowNone raises it, while flowRtsOn and flowRtsOff lower it, and flowRtsOff also raises it
     * around each write.
     */
    public static final int flowNone = 0;
    public static final int flowRtsOn = 1;
    public static final int flowHardware = 2;
    public static final int flowRtsOff = 3;
    private SerialPort port;
    private int flowMode = flowNone;
    /**
     * Cached value reported by getBitRate once the port is closed.
     */
    private int baudRate = 9600;

    public SerialTransport(SerialPort port) throws IOException {
        this.port = port;
        try {
            this.port.addEventListener(this);
        } catch (TooManyListenersException ignore) {}
        // A probe only: a driver that rejects either setting makes the port unusable here, so the
        // port is closed and construction fails.
        try {
            this.port.enableReceiveTimeout(10);
            this.port.enableReceiveThreshold(10);
        } catch (Exception e) {
            close();
            throw new IOException("Useless serial driver: " + ErrorText.describe(e));
        }
        // Both settings are switched off again; read sets the receive timeout itself on every
        // call.
        this.port.disableReceiveTimeout();
        this.port.disableReceiveThreshold();
        input = this.port.getInputStream();
        if (input == null) {
            close();
            throw new IOException("Port isn't readable");
        }
        output = this.port.getOutputStream();
        if (output == null) {
            close();
            throw new IOException("Port isn't writable");
        }
        // Applies flowNone to the port: handshaking off and RTS raised.
        setFlowMode(flowMode);
    }

    public void serialEvent(SerialPortEvent event) {
        // The event's values are read and then discarded; events cause no action.
        event.getEventType();
        event.getOldValue();
        event.getNewValue();
    }

    /**
     * The baud rate is remembered even with no port open, so getBitRate can still report it
     * after close.
     */
    public synchronized void setParams(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        this.baudRate = baudRate;
        if (port != null) {
            try {
                port.setSerialPortParams(baudRate, dataBits, stopBits, parity);
            } catch (Exception e) {
                // Driver exceptions that are not IOExceptions are wrapped so that callers deal
                // with one exception type, and the cause is kept.
                if (e instanceof IOException) throw (IOException) e;
                IOException e2 = new IOException("Can't set serial port parameters");
                e2.initCause(e);
                throw e2;
            }
        }
    }

    /**
     * Does nothing after close; this is used by write only in flowRtsOff mode.
     */
    private synchronized void setRts(boolean rts) throws IOException {
        if (port != null) {
            try {
                port.setRTS(rts);
            } catch (Exception e) {
                if (e instanceof IOException) throw (IOException) e;
                IOException e2 = new IOException("Can't set serial port parameters");
                e2.initCause(e);
                throw e2;
            }
        }
    }

    public synchronized void setFlowMode(int flowMode) throws IOException {
        if (port != null) {
            try {
                if (flowMode == flowHardware) {
                    port.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);
                } else {
                    port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                    if (flowMode == flowNone || flowMode == flowRtsOn) {
                        port.setRTS(flowMode == flowNone);
                    } else if (flowMode == flowRtsOff) {
                        port.setRTS(false);
                    }
                }
            } catch (Exception e) {
                // Failures are rethrown only for modes that rely on RTS or handshaking; for
                // flowNone and flowRtsOn they are ignored.
                if (flowMode == flowHardware || flowMode == flowRtsOff) {
                    if (e instanceof IOException) throw (IOException) e;
                    IOException e2 = new IOException("Can't set RTS");
                    e2.initCause(e);
                    throw e2;
                }
            }
        }
        // Stored even when the port is closed or a failure was ignored, so write still follows the
        // requested mode.
        this.flowMode = flowMode;
    }

    public synchronized void write(byte[] buf, int off, int len) throws IOException {
        if (port == null) throw new EOFException("Connection closed");
        boolean rtsOff = flowMode == flowRtsOff;
        if (rtsOff) setRts(true);
        long start = System.currentTimeMillis();
        super.write(buf, off, len);
        try {
            output.flush();
        } catch (IOException ignore) {}
        // Raising and lowering RTS around each write happens only in flowRtsOff mode.
        if (rtsOff) {
            // keep RTS raised until all bytes have left the line
            long elapsed = System.currentTimeMillis() - start;
            // Frame length in bits: data bits, stop bits and one start bit, for example 8 + 1 + 1
            // = 10 with no parity, or 11 with parity.
            int bits = port.getDataBits() + port.getStopBits() + 1;
            if (port.getParity() != SerialPort.PARITY_NONE) bits++;
            // At 10 bits and 9600 baud one byte takes about 1.04 ms, so 100 bytes take 104 ms; if
            // the flush returned after 20 ms, the thread sleeps a further 84 ms.
            long expected = (long) (len * (bits * 1000.0 / port.getBaudRate()));
            if (elapsed < expected) {
                try {
                    Thread.sleep(expected - elapsed);
                } catch (InterruptedException ignore) {}
            }
            setRts(false);
        }
    }

    /**
     * Reports the current baud rate, taking it from the port while one is open.
     */
    public synchronized int getBitRate() {
        if (port != null) {
            // Refreshes the cache from the port so that the value is still known after close.
            baudRate = port.getBaudRate();
        }
        return baudRate;
    }

    public synchronized int read(byte[] buf, int off, int len) throws IOException {
        InputStream input = this.input;
        if (port == null || input == null) throw new EOFException("Connection closed");
        if (len == 0) return 0;
        try {
            // A firstByteTimeout of 0 makes the driver wait without limit for the first byte;
            // driver errors here are ignored.
            if (firstByteTimeout == 0) {
                port.disableReceiveTimeout();
            } else {
                port.enableReceiveTimeout(firstByteTimeout);
            }
        } catch (Exception ignore) {}
        int b = input.read();
        // A negative result from the driver is treated as an expired first-byte timeout.
        if (b < 0) throw new InterruptedIOException();
        buf[off] = (byte) b;
        try {
            // After the first byte, an interByteTimeout of 0 is replaced by 1 ms, so readRemaining
            // stops soon after the line goes quiet instead of blocking.
            port.enableReceiveTimeout((interByteTimeout == 0) ? 1 : interByteTimeout);
        } catch (Exception ignore) {}
        // For example, with len 10 and four more bytes arriving before the timeout, readRemaining
        // returns 4 and read returns 5.
        int more = readRemaining(buf, off + 1, len - 1);
        if (more < 0) return 1;
        else return more + 1;
    }

    public synchronized void close() {
        if (port != null) {
            try {
                // Handshaking is turned off before closing; a failure here does not stop the
                // close.
                port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            } catch (Exception ignore) {}
            port.close();
            input = null;
            output = null;
            // Cleared last; a second close finds port null and does nothing.
            port = null;
        }
    }
}
