/*
 * Pairs an error code with optional detail, and getMessage renders both as one text.
 */
package modbus.protocol;

/**
 * Modbus error carrying an exception code and an optional detail text.
 */
public class ModbusException extends Exception {

  private int errorCode;
  private String detail;

  public ModbusException(int e, String detail) {
    this.errorCode = e;
    this.detail = detail;
  }

  public ModbusException(int e) {
    this(e, null);
  }

  public String getDetail() {
    return detail;
  }

  /**
   * For code 2 with detail Not writable, this returns Illegal data address, a newline, then Not
   * writable.
   */
  public String getMessage() {
    String msg = ModbusConstants.exceptionMessage(errorCode);
    if (detail != null) {
      msg = new StringBuffer().append(msg).append("\n").append(detail).toString();
    }
    return msg;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
