/*
 * A response frame for a function code. Besides its constructors it only formats a one-line
 * summary of the response fields for logging, choosing which fields to decode from the function
 * code.
 */
package modbus.protocol;

import app.util.Logger;
import app.util.Priority;

//-------------------------------------

/** Response frame for some function code
 */
// -------------------------------------

public class ModbusResponse extends ModbusFrame {

    public ModbusResponse(int slave, int fc, int trans) {
        super(slave, fc, trans);
    }

    public ModbusResponse(int slave, int fc) {
        // The transaction id defaults to 0.
        this(slave, fc, 0);
    }

    public void logDetails(Logger log) {
        if (log == null)
            return;
        // Formatting is skipped when the logger's priority value is above INFO's.
        if (log.getPriority().getValue() > Priority.INFO.getValue())
            return;
        StringBuffer sb = new StringBuffer();
        sb.append("Response: ");
        sb.append(describe());
        try {
            switch (functionCode) {
            case ModbusConstants.READ_COILS:
            case ModbusConstants.READ_DISCRETE_INPUTS:
            case ModbusConstants.READ_HOLDING_REGISTERS:
            case ModbusConstants.READ_INPUT_REGISTERS:
            // FC 23 answers in the same byte-count layout as the plain reads.
            case ModbusConstants.READ_WRITE_MULTIPLE_REGISTERS: // FC=23
                sb.append(": byte count ");
                // Read responses start with a byte count followed by the data, so length - 1 is
                // the data size; reading three registers gives byte count 6, length 7 and 6 data
                // bytes.
                sb.append(readUnsignedByte(0));
                sb.append(", data bytes ");
                sb.append(length - 1);
                break;

            case ModbusConstants.WRITE_SINGLE_COIL: // FC=5
                sb.append(": address ");
                sb.append(readUnsignedShort(0));
                sb.append(", value ");
                sb.append(Integer.toHexString(readUnsignedShort(2)));
                break;

            case ModbusConstants.WRITE_SINGLE_REGISTER: // FC=6
                sb.append(": address ");
                sb.append(readUnsignedShort(0));
                sb.append(", data bytes ");
                sb.append(length - 2);
                break;

            case ModbusConstants.READ_EXCEPTION_STATUS: // FC=7 read exception status
                sb.append(": status ");
                sb.append(Integer.toHexString(readUnsignedByte(0)));
                break;

            case ModbusConstants.MASK_WRITE_REGISTER: // FC=22
                sb.append(": address ");
                sb.append(readUnsignedShort(0));
                sb.append(", data bytes ");
                sb.append(length - 2);
                break;

            case ModbusConstants.DIAGNOSTICS: // FC=8
                sb.append(": data ");
                // Reads the short at offset 2, after the two-byte field at offset 0.
                sb.append(readUnsignedShort(2));
                break;

            // Two shorts follow: the status, then the event count.
            case ModbusConstants.GET_COMM_EVENT_COUNTER:// FC=11
                sb.append(": status ");
                sb.append(readUnsignedShort(0));
                sb.append(", count ");
                sb.append(readUnsignedShort(2));
                break;

            case ModbusConstants.REPORT_SLAVE_ID: // FC=17
                // Decoded as byte count, slave id and run indicator, then the bytes after those
                // three.
                sb.append(": byte count ");
                sb.append(readUnsignedByte(0));
                sb.append(", slave ");
                sb.append(readUnsignedByte(1));
                sb.append(", run ");
                sb.append(Integer.toHexString(readUnsignedByte(2)));
                sb.append(", data bytes ");
                sb.append(length - 3);
                break;

            case ModbusConstants.WRITE_MULTIPLE_COILS:     // FC=15
            case ModbusConstants.WRITE_MULTIPLE_REGISTERS: // FC=16
                // Multiple writes echo only the start address and the count.
                sb.append(": address ");
                sb.append(readUnsignedShort(0));
                sb.append(", count ");
                sb.append(readUnsignedShort(2));
                break;

            default:
                break;
            }
        } catch (ModbusException ex) {
        }
        // A ModbusException from a short frame stops decoding, but the text built so far is still
        // logged.
        logLine(log, sb.toString());
    }
}
