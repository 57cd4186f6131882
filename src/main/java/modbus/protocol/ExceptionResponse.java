/*
 * A response frame that reports a Modbus exception. It flags the function code as an error and
 * carries the exception code as its single data byte, with an optional detail text that is used
 * only in logging.
 */
package modbus.protocol;

import app.util.Logger;
import app.util.Priority;

//-------------------------------------

/** Exception response
*/
//-------------------------------------

public class ExceptionResponse extends ModbusResponse { 
    private String exceptionMessage;
    private int exceptionCode;

    public ExceptionResponse( int slave, int fc, int trans, int code) {
	// Setting bit 0x80 marks the reply as an exception, so function code 3 is sent as 0x83.
	super(slave, fc | 0x80, trans);
	this.exceptionCode = code;
	this.exceptionMessage = null;
	data[length++] = (byte)code;
    }

    public ExceptionResponse( int slave, int fc, int trans, ModbusException e) {
	this(slave, fc, trans, e.getErrorCode());
	exceptionMessage = e.getDetail();
    }

    public int getExceptionCode() { return exceptionCode; }

    public String getExceptionMessage() { return exceptionMessage; }

    public void logDetails( Logger log) {
	if (log == null) return;
	if (log.getPriority().getValue() > Priority.INFO.getValue()) return;
	StringBuffer sb = new StringBuffer();
	sb.append("Error: ");
	sb.append(ModbusConstants.exceptionMessage(exceptionCode));
	if (exceptionMessage != null) {
	    sb.append(" - ");
	    sb.append(exceptionMessage);
	}
	logLine(log, sb.toString());
    }
}
