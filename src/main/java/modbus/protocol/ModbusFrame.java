/*
 * Base of a Modbus message: slave id, function code and transaction id plus a 256-byte data buffer
 * whose filled prefix is tracked by length. Writes append at length in big-endian order and grow
 * it; reads take absolute offsets and reject any range that reaches past length, so a frame is
 * built by writes and then parsed by reads. Every buffer overrun surfaces as ModbusException with
 * ILLEGAL_DATA_VALUE. The static log helpers share one gate: nothing is written unless a logger is
 * present and its priority value is no higher than INFO's.
 */
package modbus.protocol;

import app.util.ByteUtils;
import app.util.Logger;
import app.util.Priority;

public abstract class ModbusFrame
{
    protected int slaveId;
    protected int functionCode;

    protected byte[] data;

    protected int length;

    /**
     * Zero unless given to the three-argument constructor.
     */
    protected int transactionId;

    public ModbusFrame(int slaveId, int functionCode, int transactionId)
    {
        this.slaveId = slaveId;
        this.functionCode = functionCode;
        this.transactionId = transactionId;
        this.data = new byte[256];
        this.length = 0;
    }

    public ModbusFrame(int slaveId, int functionCode)
    {
        this(slaveId, functionCode, 0);
    }

    public int getSlaveId()
    {
        return slaveId;
    }

    public int getFunctionCode()
    {
        return functionCode;
    }

    public int getTransactionId()
    {
        return transactionId;
    }

    public int getLength()
    {
        return length;
    }

    public byte[] getData()
    {
        // Returns a fresh copy of the filled bytes, so changing the result leaves the frame
        // untouched.
        byte[] result = new byte[length];

        System.arraycopy(data, 0, result, 0, length);

        return result;
    }

    public int readUnsignedByte(int offset)
        throws ModbusException
    {
        if (offset + 1 > length)
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE);

        try
        {
            return (data[offset] & 0xFF);
        }
        catch(IndexOutOfBoundsException ex)
        {
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE);
        }
    }

    public int readUnsignedShort(int offset)
        throws ModbusException
    {
        if (offset + 2 > length)
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE);

        try
        {
            // Big-endian: bytes 0x12 then 0x34 at the offset give 0x1234, which is 4660.
            return (data[offset] & 0xFF) << 8 |
                   (data[offset + 1] & 0xFF);
        }
        catch(IndexOutOfBoundsException ex)
        {
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE);
        }
    }

    public byte[] readBytes(int offset, int count)
        throws ModbusException
    {
        // Checked against length rather than the buffer size, so unwritten bytes cannot be read;
        // with length 5, readBytes(1, 4) succeeds and readBytes(2, 4) throws.
        if (offset + count > length)
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE);

        byte[] result = new byte[count];

        try
        {
            System.arraycopy(data, offset, result, 0, count);
        }
        catch(IndexOutOfBoundsException ex)
        {
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE);
        }

        return result;
    }

    public void writeByte(byte value)
        throws ModbusException
    {
        try
        {
            data[length++] = value;
        }
        catch(IndexOutOfBoundsException ex)
        {
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE);
        }
    }

    public void writeShort(int value)
        throws ModbusException
    {
        try
        {
            // High byte first: writeShort(0x0102) appends 0x01 then 0x02 and adds 2 to length.
            data[length++] = (byte)(value >> 8);
            data[length++] = (byte)value;
        }
        catch(IndexOutOfBoundsException ex)
        {
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE);
        }
    }

    public void writeBytes(byte[] buf, int offset, int count)
        throws ModbusException
    {
        try
        {
            System.arraycopy(buf, offset, data, length, count);
            length += count;
        }
        catch(IndexOutOfBoundsException ex)
        {
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE);
        }
    }

    public void writeBytes(byte[] buf)
        throws ModbusException
    {
        writeBytes(buf, 0, buf.length);
    }

    public String describe()
    {
        // When functionName returns null, describe returns null and no sub-function is added.
        String desc = ModbusConstants.functionName(functionCode);
        // function 8 carries a sub-function code in its first two data bytes
        if (desc != null &&
            functionCode == ModbusConstants.DIAGNOSTICS && length >= 2)
        {
            try
            {
                int subFun = readUnsignedShort(0);
                String subFunDesc = ModbusConstants.subFunctionName(subFun);
                if (subFunDesc != null)
                    desc += " - " + subFunDesc;
                else
                    desc += " - subfunction " + subFun;
            }
            catch(Exception ex) {}
        }

        return desc;
    }

    public void logOutgoing(Logger logger)
    {
        logFrame(logger, ">");
    }

    public void logIncoming(Logger logger)
    {
        logFrame(logger, "<");
    }

    public abstract void logDetails(Logger logger);

    private void logFrame(Logger logger, String dir)
    {
        if (logger == null || logger.getPriority().getValue() > Priority.INFO.getValue())
            return;

        // A frame line reads like "> slave 1 func 3 len 4 id 7: " followed by the hex of the data;
        // the subclass then adds its own lines through logDetails.
        StringBuffer line = new StringBuffer();
        line.append(dir);
        line.append(" slave ");
        line.append(slaveId);
        line.append(" func ");
        line.append(functionCode);
        line.append(" len ");
        line.append(length);
        line.append(" id ");
        line.append(transactionId);
        line.append(": ");
        // The hex dump is capped at 256 bytes, the size of the data buffer.
        line.append(ByteUtils.toHex(data, 0, length < 256 ? length : 256));

        logger.log(line.toString());

        logDetails(logger);
    }

    public static void logLine(Logger logger, String msg)
    {
        if (logger == null || logger.getPriority().getValue() > Priority.INFO.getValue())
            return;

        logger.log("      " + msg);
    }

    public static void logDiscardedBytes(Logger logger, String msg,
                                         byte[] buf, int offset, int count)
    {
        if (logger == null || logger.getPriority().getValue() > Priority.INFO.getValue())
            return;

        // The raw bytes get the incoming marker, then the reason follows as an indented line;
        // logDiscarded gives the reason without bytes.
        logger.log("< " + ByteUtils.toHex(buf, offset, count));
        logLine(logger, "Discarded: " + msg);
    }

    public static void logDiscarded(Logger logger, String msg)
    {
        logLine(logger, "Discarded: " + msg);
    }
}
