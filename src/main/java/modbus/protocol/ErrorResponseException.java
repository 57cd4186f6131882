/*
 * An exception made from an error response frame; the frame's first data byte becomes the error
 * code, and the message gets the prefix "Error response: ".
 */
package modbus.protocol;

//-------------------------------------

/** Response indicating error 
*/
//-------------------------------------

public class ErrorResponseException extends ModbusException { 
    public ErrorResponseException(ModbusFrame pdu) throws ModbusException {
	super(pdu.readUnsignedByte(0));
    }

    public String getMessage() { return "Error response: "+super.getMessage(); }
}
