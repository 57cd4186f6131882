/*
 * Holds the integer codes for function requests, Diagnostics sub-functions and exception replies,
 * plus three lookups that turn a code into readable text. functionName and subFunctionName keep
 * only the low seven bits before matching and return null for any value they do not list.
 * exceptionMessage matches the raw value and never returns null, falling back to a numbered text.
 * ModbusException builds its message from exceptionMessage, and ModbusMaster and
 * ModbusExtendedProcessor match error and function codes against these constants.
 */
package modbus.protocol;

public class ModbusConstants {

  /**
   * 0x100 lies above the seven bits that functionName and subFunctionName keep, so masking with
   * 0x7f removes it, e.g. 0x103 & 0x7f is 3.
   */
  public static final int EXTENDED_FLAG = 0x100;

  /**
   * functionName matches each value below under its hex form, e.g. WRITE_MULTIPLE_REGISTERS 16 is
   * case 0x10 and READ_DEVICE_IDENTIFICATION 43 is case 0x2B.
   */
  public static final int READ_COILS = 1;
  public static final int READ_DISCRETE_INPUTS = 2;
  public static final int READ_HOLDING_REGISTERS = 3;
  public static final int READ_INPUT_REGISTERS = 4;
  public static final int WRITE_SINGLE_COIL = 5;
  public static final int WRITE_SINGLE_REGISTER = 6;
  public static final int READ_EXCEPTION_STATUS = 7;
  public static final int DIAGNOSTICS = 8;
  public static final int GET_COMM_EVENT_COUNTER = 11;
  public static final int GET_COMM_EVENT_LOG = 12;
  public static final int WRITE_MULTIPLE_COILS = 15;
  public static final int WRITE_MULTIPLE_REGISTERS = 16;
  public static final int REPORT_SLAVE_ID = 17;
  public static final int READ_FILE_RECORD = 20;
  public static final int WRITE_FILE_RECORD = 21;
  public static final int MASK_WRITE_REGISTER = 22;
  public static final int READ_WRITE_MULTIPLE_REGISTERS = 23;
  public static final int READ_FIFO_QUEUE = 24;

  public static final int READ_DEVICE_IDENTIFICATION = 43;
  /**
   * Function codes 65 and 66 are handled by ModbusExtendedProcessor as write registers and
   * mask write of bits.
   */
  public static final int WRITE_EXTENDED_REGISTERS = 65;
  /**
   * Neither 65 nor 66 has a case in functionName, so both yield null there;
   * ModbusExtendedProcessor.sendRequest dispatches them before falling back to its superclass.
   */
  public static final int WRITE_EXTENDED_BITS = 66;

// sub-functions of DIAGNOSTICS function -------------------------------------

  public static final int RETURN_QUERY_DATA = 0;
  /**
   * Values 5 through 9 have no constant here, and subFunctionName returns null for them.
   */
  public static final int RESTART_COMM_OPTION = 1;
  public static final int RETURN_DIAGNOSTIC_REGISTER = 2;
  public static final int CHANGE_ASCII_DELIMITER = 3;
  public static final int FORCE_LISTEN_ONLY_MODE = 4;
  public static final int CLEAR_COUNTERS = 10;
  public static final int RETURN_BUS_MESSAGE_COUNT = 11;
  public static final int RETURN_BUS_COMM_ERROR_COUNT = 12;
  public static final int RETURN_BUS_EXCEPTION_COUNT = 13;
  public static final int RETURN_SLAVE_MESSAGE_COUNT = 14;
  public static final int RETURN_SLAVE_NO_RESPONSE_COUNT = 15;
  public static final int RETURN_SLAVE_NAK_COUNT = 16;
  public static final int RETURN_SLAVE_BUSY_COUNT = 17;
  public static final int RETURN_BUS_CHAR_OVERRUN_COUNT = 18;
  public static final int RETURN_OVERRUN_ERROR_COUNT = 19;
  public static final int CLEAR_OVERRUN_COUNTER = 20;
  public static final int GET_CLEAR_MODBUS_PLUS_STATISTICS = 21;

// exception codes -----------------------------------------------------------

  public static final int ILLEGAL_FUNCTION = 0x01;
  /**
   * exceptionMessage compares against these directly; codes with no constant, such as 0x07 or
   * 0x09, get its generic numbered text.
   */
  public static final int ILLEGAL_DATA_ADDRESS = 0x02;
  public static final int ILLEGAL_DATA_VALUE = 0x03;
  public static final int SERVER_FAILURE = 0x04;
  public static final int ACKNOWLEDGE = 0x05;
  public static final int SERVER_BUSY = 0x06;
  public static final int MEMORY_PARITY_ERROR = 0x08;
  public static final int NO_PATH_TO_TARGET = 0x0A;
  public static final int TARGET_DEVICE_FAILED = 0x0B;

  /**
   * Returns a display name for a function code or null, and throws for no int input.
   */
  public static String functionName(int i) {
    String str;
    // Masking with 0x7f lets an error reply, whose function code has bit 0x80 set, resolve to the
    // same name: 0x83 & 0x7f is 3, giving Read Holding Registers.
    switch (i & 0x7f) {
      case 0x01:
        str = "Read Coils";
        break;
      case 0x02:
        str = "Read Discrete Inputs";
        break;
      case 0x03:
        str = "Read Holding Registers";
        break;
      case 0x04:
        str = "Read Input Registers";
        break;
      case 0x05:
        str = "Write Single Coil";
        break;
      case 0x06:
        str = "Write Single Register";
        break;
      case 0x07:
        str = "Read Exception Status";
        break;
      case 0x08:
        str = "Diagnostics";
        break;
      case 0x0B:
        str = "Get Comm Event Counter";
        break;
      case 0x0C:
        str = "Get Comm Event Log";
        break;
      case 0x0F:
        str = "Write Multiple Coils";
        break;
      case 0x10:
        str = "Write Multiple Registers";
        break;
      case 0x11:
        str = "Report Slave ID";
        break;
      case 0x14:
        str = "Read File Record";
        break;
      case 0x15:
        str = "Write File Record";
        break;
      case 0x16:
        str = "Mask Write Register";
        break;
      case 0x17:
        str = "Read/Write Multiple Registers";
        break;
      case 0x18:
        str = "Read FIFO Queue";
        break;
      case 0x2B:
        str = "Read Device Identification";
        break;
      default:
        // Unlisted codes, including 65 and 66, return null rather than a placeholder text.
        str = null;
    }
    return str;
  }

  public static String subFunctionName(int i) {
    String str;
    // The same 0x7f mask applies here, so 128 maps to 0 and reads as Return Query Data, and any
    // result above 21 after masking returns null.
    switch (i & 0x7f) {
      case 0:
        str = "Return Query Data";
        break;
      case 1:
        str = "Restart Comm Option";
        break;
      case 2:
        str = "Return Diagnostic Register";
        break;
      case 3:
        str = "Change ASCII Input Delimiter";
        break;
      case 4:
        str = "Force Listen Only Mode";
        break;
      case 10:
        str = "Clear Counters";
        break;
      case 11:
        str = "Return Bus Message Count";
        break;
      case 12:
        str = "Return Bus Comm Error Count";
        break;
      case 13:
        str = "Return Bus Exception Count";
        break;
      case 14:
        str = "Return Slave Message Count";
        break;
      case 15:
        str = "Return Slave No Response Count";
        break;
      case 16:
        str = "Return Slave NAK Count";
        break;
      case 17:
        str = "Return Slave Busy Count";
        break;
      case 18:
        str = "Return Bus Character Overrun Count";
        break;
      case 19:
        str = "Return Overrun Error Count";
        break;
      case 20:
        str = "Clear Overrun Counter";
        break;
      case 21:
        str = "Get/Clear Modbus Plus Statistics";
        break;
      default:
        str = null;
    }
    return str;
  }

  public static String exceptionMessage(int i) {
    String msg;
    // No mask here: the raw code is matched, so 0x81 does not map to Illegal function.
    switch (i) {
      case ModbusConstants.ILLEGAL_FUNCTION:
        msg = "Illegal function";
        break;
      case ModbusConstants.ILLEGAL_DATA_ADDRESS:
        msg = "Illegal data address";
        break;
      case ModbusConstants.ILLEGAL_DATA_VALUE:
        msg = "Illegal data value";
        break;
      case ModbusConstants.SERVER_FAILURE:
        msg = "Server failure";
        break;
      case ModbusConstants.ACKNOWLEDGE:
        msg = "Acknowledge";
        break;
      case ModbusConstants.SERVER_BUSY:
        msg = "Server busy";
        break;
      case ModbusConstants.MEMORY_PARITY_ERROR:
        msg = "Memory parity error";
        break;
      case ModbusConstants.NO_PATH_TO_TARGET:
        msg = "No path available to target";
        break;
      case ModbusConstants.TARGET_DEVICE_FAILED:
        msg = "Target device failed to respond";
        break;
      default:
        // An unlisted code such as 7 becomes the text Error code 7.
        msg = new StringBuffer().append("Error code ").append(i).toString();
    }
    return msg;
  }
}
