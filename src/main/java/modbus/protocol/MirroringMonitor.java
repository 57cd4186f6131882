package modbus.protocol;

//-------------------------------------

/**
Sender that passes requests to a primary sender and mirrors
write requests, and the data returned by read requests, to a
mirror sender.
<p>
Errors from the mirror sender are ignored.
*/
//-------------------------------------

public class MirroringMonitor implements ModbusSender {
    private ModbusSender primary;
    private ModbusSender mirror;

    public MirroringMonitor( ModbusSender primary, ModbusSender mirror) {
        this.primary = primary;
        this.mirror = mirror;
    }

    public ModbusSender getPrimary() { return primary; }

    public ModbusSender getMirror() { return mirror; }

    private void mirrorRequest(ModbusRequest request, ModbusResponse response,
        int mirroredFC
    ) throws ModbusException { 
        // A missing primary response means there is no read data to copy.
        if (response == null) return;
        ModbusSender sender = mirror;
        if (sender == null) return;
        // The mirrored frame keeps the request's start address and count, then copies the byte
        // count and data from the response.
        ModbusRequest mirrored = new ModbusRequest(request.getSlaveId(), mirroredFC);
        mirrored.writeShort(request.readUnsignedShort(0));
        mirrored.writeShort(request.readUnsignedShort(2));
        // The response byte count decides how many data bytes are copied.
        int count = response.readUnsignedByte(0);
        mirrored.writeByte((byte) count);
        mirrored.writeBytes(response.readBytes(1,count));
        sender.sendRequest(mirrored);
    }

    public ModbusResponse sendRequest( ModbusRequest request)
	    throws ModbusException {
        ModbusSender p = primary;
        // primary is null only after close, so requests after close fail here.
        if (p == null) throw new IllegalStateException("Monitor is closed");
        ModbusResponse response = p.sendRequest(request);
        ModbusSender sender = mirror;
        if (sender != null) {
            // Mirror failures are swallowed so the primary response is still returned.
            try {
                switch(request.getFunctionCode()) {
                case ModbusConstants.READ_COILS:
                    // FC=1 read coils, mirrored as FC=15
                    mirrorRequest(request, response, ModbusConstants.WRITE_MULTIPLE_COILS);
                    break;
                case ModbusConstants.READ_DISCRETE_INPUTS:
                    // FC=2 read discrete inputs, mirrored as FC=66
                    mirrorRequest(request, response, 66);
                    break;
                case ModbusConstants.READ_HOLDING_REGISTERS:
                    // FC=3 read holding registers, mirrored as FC=16
                    mirrorRequest(request, response, ModbusConstants.WRITE_MULTIPLE_REGISTERS);
                    break;
                case ModbusConstants.READ_INPUT_REGISTERS:
                    // FC=4 read input registers, mirrored as FC=65
                    mirrorRequest(request, response, 65);
                    break;
                case ModbusConstants.WRITE_SINGLE_COIL:
                    // FC=5 write single coil, write same to mirror
                case ModbusConstants.WRITE_SINGLE_REGISTER:
                    // FC=6 write single register, write same to mirror
                case ModbusConstants.WRITE_MULTIPLE_COILS:
                    // FC=15; sending same
                case ModbusConstants.WRITE_MULTIPLE_REGISTERS:
                    // FC=16; sending same
                case ModbusConstants.MASK_WRITE_REGISTER:
                    // FC=22; sending same
                    sender.sendRequest(request);
                    break;
                case ModbusConstants.READ_WRITE_MULTIPLE_REGISTERS:
                    // FC=23 sent as is, then read data mirrored as FC=16
                    sender.sendRequest(request);
                    // For FC=23 the response holds the read data for the read address at request
                    // offset 0.
                    mirrorRequest(request, response, ModbusConstants.WRITE_MULTIPLE_REGISTERS);
                    break;
                default:
                    break;
                }
            }
            catch(ModbusException e) {
                // ignore
            }
        }
        return response;
    }

    public void close() {
        ModbusSender p = primary;
        // Fields are cleared before closing so a second close does nothing.
        primary = null;
        if (p != null) p.close();
        ModbusSender sender = mirror;
        mirror = null;
        if (sender != null) sender.close();
    }
}
