/*
 * Sends one request over a Connection and keeps reading until a reply with the matching slave id,
 * and over TCP the matching transaction id, arrives, retrying failed attempts. sendRequest is
 * synchronized, so calls on one master do not interleave frames on the shared connection. close
 * clears the field first, so later sends fail with NO_PATH_TO_TARGET.
 */
package modbus.protocol;

public class ModbusMaster implements ModbusSender {

  private Connection connection;
  private int retries;

  public ModbusMaster(Connection connection) {
    this.connection = connection;
    // The loop runs retries + 1 times, so the default of 3 allows four attempts.
    retries = 3;
  }

  public Connection getConnection() {
    return connection;
  }

  public int getRetries() {
    return retries;
  }

  public void setRetries(int retries) {
    this.retries = retries;
  }

  public synchronized ModbusResponse sendRequest(ModbusRequest request) throws ModbusException {
    Connection connection = this.connection;
    if (connection == null) {
      throw new ModbusException(ModbusConstants.NO_PATH_TO_TARGET,
                                "Connection not open");
    }

    // Keeps the earliest failure, whether a mismatched reply or a caught exception, so the caller
    // sees the first cause rather than the last.
    ModbusException firstException = null;
    retry:
    for (int i = 0; i <= retries; i++) {
      try {
        // clear input stream - otherwise old garbage may be present
        connection.drainInput();
        // send request
        connection.sendFrame(request);
        // wait for a reply unless none is awaited
        if (connection.isTcp() || request.isReplyAwaited()) {
          // wait until reply appears
          while (true) {
            // wait for response, check slave id
            ModbusResponse response = connection.receiveResponse();
            // A mismatched reply is logged and skipped, and the loop reads the next one; it leaves
            // only through a return or an exception.
            if (response.getSlaveId() != request.getSlaveId()) {
              ModbusResponse.logDiscarded(connection.getLogger(),
                  "Wrong slave id - " + response.getSlaveId() + " instead of " +
                  request.getSlaveId());
              if (firstException == null) {
                firstException = new ModbusException(
                    ModbusConstants.TARGET_DEVICE_FAILED,
                    "Wrong slave id: " + response.getSlaveId() +
                    " instead of " + request.getSlaveId());
              }
            }
            else if (connection.isTcp() &&
                response.getTransactionId() != request.getTransactionId()) {
              ModbusResponse.logDiscarded(connection.getLogger(),
                  "Wrong packet id - " + response.getTransactionId() +
                  " instead of " + request.getTransactionId());
              if (firstException == null) {
                firstException = new ModbusException(
                    ModbusConstants.TARGET_DEVICE_FAILED,
                    "Wrong transaction id: " + response.getTransactionId() +
                    " instead of " + request.getTransactionId());
              }
            }
            else {
              if ( (response.getFunctionCode() & 0x80) != 0) {
                throw new ErrorResponseException(response);
              }
              return response;
            }
          }
        }
        else {
          // no reply is awaited - the response is built from the request
          return request.buildResponse();
        }
      }
      catch (ModbusException ie) {
        if (firstException == null) {
          firstException = ie;
        }
        // These codes end retrying at once; any other code, such as TARGET_DEVICE_FAILED, goes on
        // to the next attempt.
        switch (ie.getErrorCode()) {
          case ModbusConstants.NO_PATH_TO_TARGET:
          case ModbusConstants.ILLEGAL_FUNCTION:
          case ModbusConstants.ILLEGAL_DATA_ADDRESS:
          case ModbusConstants.ILLEGAL_DATA_VALUE:
            // these errors are not retried
            break retry;
        }
      }
    }
    // Only reached with nothing recorded when retries is negative, since every attempt that runs
    // either returns or records a failure.
    if (firstException == null) {
      firstException = new ModbusException(ModbusConstants.TARGET_DEVICE_FAILED,
                                           "Timed out");
    }
    throw firstException;
  }

  /**
   * Nulls the field before closing, so a second close does nothing.
   */
  public void close() {
    Connection connection = this.connection;
    this.connection = null;
    if (connection != null) {
      connection.closeConnection();
    }
  }
}
