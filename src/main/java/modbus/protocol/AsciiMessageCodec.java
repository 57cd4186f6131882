/*
 * Frames Modbus messages as ASCII text: a ':' start, slave id, function code and data each written
 * as two upper-case hex characters, a one-byte LRC in hex, then CR LF. encode builds that text
 * from a ModbusFrame. decode checks the length, start character, hex content, terminator and LRC,
 * then builds a request, response or exception response. Both directions use the nibble helpers at
 * the end of the class.
 */
package modbus.protocol;

public class AsciiMessageCodec extends AbstractTransport
{
    protected byte[] encode (ModbusFrame frame)
    {
        byte[] data = frame.getData();
        // There are two characters per data byte plus 9 fixed ones: ':', slave id and function
        // code (4), LRC (2) and CR LF (2). Three data bytes need 15 characters.
        byte[] buffer = new byte[2 * data.length + 9];

        int lrc = 0;
        int pos = 0;
        buffer[pos++] = ':';

        lrc += writeHexByte((byte)frame.getSlaveId(), buffer, pos);
        pos += 2;
        lrc += writeHexByte((byte)frame.getFunctionCode(), buffer, pos);
        pos += 2;

        for (int i = 0 ; i < data.length ; i++) {
            lrc += writeHexByte(data[i], buffer, pos);
            pos += 2;
        }

        // The LRC is the two's complement of the byte sum, so all bytes including it sum to zero
        // modulo 256. Slave 1 and function 3 with no data sum to 4, which gives FC.
        writeHexByte((byte)(-lrc), buffer, pos);
        pos += 2;

        buffer[pos++] = '\r';
        buffer[pos++] = '\n';

        return buffer;
    }

    protected ModbusFrame decode (byte[] buffer, int offset, int nbytes, boolean is_request)
        throws ModbusException
    {
        // A frame is ':' plus an even number of hex characters plus CR LF, so its length is always
        // odd. An empty frame is 9 characters.
        if (nbytes < 9 || (nbytes & 1) == 0)
            throw new ModbusException(ModbusConstants.TARGET_DEVICE_FAILED,
                        "Invalid packet length: " + nbytes + " chars");
        if (buffer[offset] != ':')
            throw new ModbusException(ModbusConstants.TARGET_DEVICE_FAILED,
                        "No ':' at start of message");
        for (int i = offset + 1 ; i < offset + nbytes - 2 ; i++)
            if (Character.digit((char)buffer[i], 16) < 0)
                throw new ModbusException(ModbusConstants.TARGET_DEVICE_FAILED,
                            "Non-hex character in message");
        if (buffer[offset + nbytes - 1] != '\n'
                    || buffer[offset + nbytes - 2] != '\r')
            throw new ModbusException(ModbusConstants.TARGET_DEVICE_FAILED,
                        "CR/LF terminator missing");
        int i = 0;
        int pos = offset + 1;

        int slave_id = readHexByte(buffer, pos) & 0xFF;
        i += slave_id;
        pos += 2;
        int fcode = readHexByte(buffer, pos) & 0xFF;
        i += fcode;
        pos += 2;

        byte[] data_bytes = new byte[(nbytes - 9) / 2];
        for (int j = 0 ; j < data_bytes.length ; j++) {
            data_bytes[j] = readHexByte(buffer, pos);
            i += data_bytes[j];
            pos += 2;
        }

        byte lrc = readHexByte(buffer, pos);
        i += lrc;
        // Data bytes are summed as signed values, but only the low 8 bits matter. For the FC
        // example, 1 + 3 + (-4) gives 0.
        if ((-i & 0xFF) != 0)
            throw new ModbusException(ModbusConstants.TARGET_DEVICE_FAILED,
                        "Invalid LRC");

        ModbusFrame message;
        if (is_request)
            message = new ModbusRequest(slave_id, fcode);
        else if ((fcode & 0x80) == 0 || data_bytes.length <= 0)
            message = new ModbusResponse(slave_id, fcode);
        else
            message = new ExceptionResponse(slave_id, fcode, 0, data_bytes[0] & 0xff);
        message.writeBytes(data_bytes);
        return message;
    }

    private byte toHexChar (byte b)
    {
        b = (byte)(b & 0xF);
        return (byte)(b < 10 ? b + '0' : b - 10 + 'A');
    }

    private int writeHexByte (byte b, byte[] buffer, int pos)
    {
        // The shift sign-extends the byte, but toHexChar keeps only the low four bits. So 0xA5
        // still yields 'A' then '5'.
        buffer[pos] = toHexChar((byte)(b >>> 4));
        buffer[pos + 1] = toHexChar(b);
        return b & 0xFF;
    }

    private byte fromHexChar (byte b)
    {
        if (b >= '0' && b <= '9')
            return (byte)(b - '0');
        else if (b >= 'A' && b <= 'F')
            return (byte)(b - 'A' + 10);
        else if (b >= 'a' && b <= 'f')
            return (byte)(b - 'a' + 10);
        else
            return 0;
    }

    private byte readHexByte (byte[] buffer, int pos)
    {
        return (byte)((fromHexChar(buffer[pos]) << 4) | fromHexChar(buffer[pos + 1]));
    }
}
