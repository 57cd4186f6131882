package modbus.protocol;

import app.util.Logger;
import io.transport.Transport;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Frame timing and a retry receive loop shared by transports. Subclasses supply the byte encoding.
 */
public abstract class AbstractTransport
    implements ModbusTransport
{
    protected int responseTimeout = 1000;
    protected int frameDelay;
    protected int turnaroundTimeout;
    protected int silentCharCount = 5;

    private void configureTiming(Transport port)
    {
        // A bit rate of 0 would divide by zero here.
        int bitsPerSecond = port.getBitRate();
        turnaroundTimeout = 1000;
        // time for silentCharCount characters of 11 bits each, in milliseconds
        frameDelay = silentCharCount * 11 * 1000 / bitsPerSecond;
        if (frameDelay == 0)
            frameDelay = 1;
        port.setInterByteTimeout(frameDelay);
    }

    protected abstract byte[] encode(ModbusFrame frame);

    protected abstract ModbusFrame decode(byte[] buf, int offset, int length, boolean request)
        throws ModbusException;

    public void sendFrame(Transport port, ModbusFrame frame)
        throws ModbusException, IOException
    {
        if (port == null)
            throw new ModbusException(ModbusConstants.NO_PATH_TO_TARGET, "Connection not open");

        configureTiming(port);

        byte[] buf = encode(frame);

        port.writeAll(buf);
    }

    public ModbusFrame exchange(Transport port, Logger logger, boolean request)
        throws ModbusException, IOException
    {
        // FRAMES REFER TO PACKETS AS TRANSMITTED
        // MESSAGES REFER TO THE INFO IN A FRAME

        // request messages travel in request frames
        // response messages travel in response frames, and it's
        // always obvious which kind of frame a received frame is.

        byte[] buf = new byte[260];

        // will remember the length of the buffer received so far
        // for each try: one more entry than the buffer has bytes, as
        // each read adds at least one byte.
        int[] tries = new int[buf.length + 1];

        int try_index = 0;
        tries[0] = 0;

        configureTiming(port);

        ModbusException ex = null;

        // Will try to read slightly more bytes each try,
        // till buffer full
        while (tries[try_index] < buf.length)
        {
            // First wait for at least one byte
            if (try_index == 0)
                port.setFirstByteTimeout(responseTimeout);
            else
                port.setFirstByteTimeout(turnaroundTimeout);

            // Read whatever's in the buffer. Possibly wait a while to
            // get a frame.
            int length = 0;
            try
            {
                length = port.read(buf, tries[try_index], buf.length - tries[try_index]);
            }
            catch(InterruptedIOException ie)
            {
                // A timeout after some data ends the loop and reports the last decode error. A
                // timeout with no data at all propagates.
                if (ex != null || try_index != 0)
                    break; // may have found previously
                else
                    throw ie; // may not have found
            }

            tries[try_index + 1] = tries[try_index] + length;

            // Try a few times, each time with larger buffer
            try_index++;

            int index;
            // Tries each earlier read boundary as a frame start, earliest first, so leading
            // garbage from a prior read can be skipped.
            for (index = 0;
                index < try_index;
                index++)
            {
                int len = tries[try_index] - tries[index];

                try
                {
                    ModbusFrame frame = decode(buf, tries[index], len, request);

                    // If several tries were needed, then log the undecodeable
                    // bytes before returning the available frame
                    if (index != 0)
                        ModbusFrame.logDiscardedBytes(logger, "Invalid CRC/LRC",
                            buf, 0, tries[index]);

                    return frame;
                }
                catch(ModbusException mx)
                {
                    ex = mx;
                }
            }
        }

        if (ex == null)
            ex = new ModbusException(ModbusConstants.TARGET_DEVICE_FAILED, "Invalid CRC/LRC");

        // try_index is nonzero here whenever any read happened, so everything received is logged
        // as discarded.
        if (try_index != 0)
        {
            ModbusFrame.logDiscardedBytes(logger, ex.getDetail(),
                buf, 0, tries[try_index]);
        }

        throw ex;
    }

    /**
     * @return  Always returns false
     */
    public boolean isTcp()
    {
        return false;
    }

    public void setTimeout(int ms)
    {
        responseTimeout = ms;
    }

    public void setSilentCharCount(int count)
    {
        silentCharCount = count;
    }
}
