/*
 * A request frame that also builds the frames answering it: plain responses, exception responses,
 * and a default success response echoing parts of the request. It records whether the sender
 * should wait for a reply, and formats a one-line summary of the request fields for logging.
 */
package modbus.protocol;

import app.util.Logger;
import app.util.Priority;

//-------------------------------------

/** Request frame for some function code 
*/
//-------------------------------------

public class ModbusRequest extends ModbusFrame { 

    private boolean replyAwaited;

    /**
     * The transaction id defaults to 0 in this two-argument form.
     */
    public ModbusRequest( int slave, int fc) { 
	this(slave,fc,0);
    }

    public ModbusRequest( int slave, int fc, int trans) { 
	super(slave,fc,trans);
	// a reply is awaited for any nonzero slave id; setReplyAwaited can override it.
	replyAwaited = slave != 0;
    }

    /** Return a new ModbusResponse suitable for this request */
    public ModbusResponse newResponse() { 
	// Copies the slave id, function code and transaction id so the reply can be matched to this
	// request.
	return new ModbusResponse(slaveId, functionCode, transactionId);
    }

    public ModbusResponse createExceptionResponse(int code) { 
	return new ExceptionResponse(slaveId, functionCode, transactionId, code);
    }

    public ModbusResponse createExceptionResponse(ModbusException e) { 
	return new ExceptionResponse(slaveId, functionCode, transactionId, e);
    }

    /** Return an outline response frame that could be returned as a basic
    success result.
    */
    public ModbusResponse buildResponse() {
        ModbusResponse response = newResponse();
        try { 
            switch (functionCode) {
            case ModbusConstants.WRITE_SINGLE_COIL:		// FC=5
            case ModbusConstants.WRITE_SINGLE_REGISTER:	// FC=6
            case ModbusConstants.DIAGNOSTICS:	// FC=8
            case ModbusConstants.MASK_WRITE_REGISTER: // FC=22
                // These function codes answer with the same data as the request, so the whole
                // request data is echoed back.
                response.writeBytes(getData());
                break;

            case ModbusConstants.WRITE_MULTIPLE_COILS:	// FC=15
            case ModbusConstants.WRITE_MULTIPLE_REGISTERS:	// FC=16
                // Multiple writes answer with only the first four request bytes: the start address
                // and the quantity.
                response.writeShort(readUnsignedShort(0));	// Start
                response.writeShort(readUnsignedShort(2));	// Count
                break;

            default:	// anything else gets an empty response
                break;
            }
        } catch(ModbusException e) {}
        return response;
    }

    public void setReplyAwaited(boolean replyAwaited) { this.replyAwaited = replyAwaited; }

    public boolean isReplyAwaited() { return replyAwaited; }

    public void logDetails( Logger log) {
	if (log == null) return;
	// Skips all formatting unless the logger's priority value is at or below INFO's.
	if (log.getPriority().getValue() > Priority.INFO.getValue()) return;
	StringBuffer sb = new StringBuffer();
	sb.append("Request: ");
	sb.append(describe());
	// Try to show useful details
	try { 
	    switch (functionCode) {
	    case ModbusConstants.READ_COILS:
	    case ModbusConstants.READ_DISCRETE_INPUTS:
	    case ModbusConstants.READ_HOLDING_REGISTERS:
	    case ModbusConstants.READ_INPUT_REGISTERS:
		sb.append(": address ");
		sb.append(readUnsignedShort(0));
		sb.append(", count ");
		sb.append(readUnsignedShort(2));
		break;

	    case ModbusConstants.WRITE_SINGLE_COIL:		       // FC=5
		sb.append(": address ");
		sb.append(readUnsignedShort(0));
		sb.append(", value ");
		sb.append(Integer.toHexString(readUnsignedShort(2)));
		break;

	    case ModbusConstants.WRITE_SINGLE_REGISTER:	      // FC=6
		sb.append(": address ");
		sb.append(readUnsignedShort(0));
		sb.append(", data bytes ");
		// Counts the bytes after the two-byte address.
		sb.append(length-2);
		break;

	    case ModbusConstants.DIAGNOSTICS:	      // FC=8
		sb.append(": data ");
		sb.append(readUnsignedShort(2));
		break;

	    case ModbusConstants.WRITE_MULTIPLE_COILS: // FC=15
	    case ModbusConstants.WRITE_MULTIPLE_REGISTERS: // FC=16
		sb.append(": address ");
		sb.append(readUnsignedShort(0));
		sb.append(", count ");
		sb.append(readUnsignedShort(2));
		sb.append(", byte count ");
		sb.append(readUnsignedByte(4));
		sb.append(", data bytes ");
		// Counts the bytes after address, count and byte count: a request writing two registers
		// has length 9, so it has 4 data bytes.
		sb.append(length-5);
		break;

	    case ModbusConstants.MASK_WRITE_REGISTER:       // FC=22
		sb.append(": address ");
		sb.append(readUnsignedShort(0));
		sb.append(", data bytes ");
		sb.append(length-2);
		break;

	    case ModbusConstants.READ_WRITE_MULTIPLE_REGISTERS: // FC=23
		sb.append(": read address ");
		sb.append(readUnsignedShort(0));
		sb.append(", read count ");
		sb.append(readUnsignedShort(2));
		sb.append(": write address ");
		sb.append(readUnsignedShort(4));
		sb.append(", write count ");
		sb.append(readUnsignedShort(6));
		sb.append(", byte count ");
		sb.append(readUnsignedByte(8));
		sb.append(", data bytes ");
		// Counts the bytes after the four shorts and the byte count field.
		sb.append(length-9);
		break;

	    default:
		break;
	    }
	} catch(ModbusException e) {
	}
	// If a field read fails, the partial text built so far is still logged.
	logLine(log, sb.toString());
    }
}
