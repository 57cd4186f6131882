/*
 * Frames Modbus messages in binary RTU form: a slave id byte, a function code byte, the data
 * bytes, then a CRC-16. encode appends the CRC from computeCrc. decode recomputes it over all but
 * the last two bytes, then builds a request, response or exception response from the rest.
 */
package modbus.protocol;

public class RtuMessageCodec extends AbstractTransport
{
    protected byte[] encode (ModbusFrame frame)
    {
        byte[] data = frame.getData();
        byte[] buffer = new byte[data.length + 4];
        buffer[0] = (byte)frame.getSlaveId();
        buffer[1] = (byte)frame.getFunctionCode();

        System.arraycopy(data, 0, buffer, 2, data.length);
        // The CRC covers slave id, function code and data, and is stored low byte first.
        int crc = computeCrc(buffer, 0, data.length + 2);
        buffer[data.length + 2] = (byte)crc;
        buffer[data.length + 3] = (byte)(crc >> 8);
        return buffer;
    }

    protected ModbusFrame decode (byte[] buffer, int offset, int nbytes, boolean is_request)
        throws ModbusException
    {
        if (nbytes < 4)
            throw new ModbusException(ModbusConstants.TARGET_DEVICE_FAILED,
                        "Packet too short: " + nbytes + " bytes");
        int rcvd_crc = ((buffer[offset + nbytes - 1] & 0xFF) << 8)
                    | (buffer[offset + nbytes - 2] & 0xFF);
        if (rcvd_crc != computeCrc(buffer, offset, nbytes - 2))
            throw new ModbusException(ModbusConstants.TARGET_DEVICE_FAILED, "Invalid CRC");
        int slave_id = buffer[offset] & 0xFF;
        int fcode = buffer[offset + 1] & 0xFF;

        ModbusFrame message;
        if (is_request)
            message = new ModbusRequest(slave_id, fcode);
        else if ((fcode & 0x80) == 0 || nbytes <= 4)
            message = new ModbusResponse(slave_id, fcode);
        else
            message = new ExceptionResponse(slave_id, fcode, 0, buffer[offset + 2] & 0xff);
        message.writeBytes(buffer, offset + 2, nbytes - 4);
        return message;
    }

    private int computeCrc (byte[] buffer, int offset, int length)
    {
        // This is the standard Modbus CRC-16: start at 0xFFFF and shift right once per bit, XORing
        // 0xA001 whenever a 1 is shifted out.
        int crc = 0xFFFF;
        while (length-- > 0) {
            crc ^= buffer[offset++] & 0xFF;
            for (int i = 0 ; i < 8 ; i++)
                if ((crc & 1) != 0)
                    crc = (crc >> 1) ^ 0xA001;
                else
                    crc >>= 1;
        }
        return crc;
    }
}
