/*
 * Declares frame I/O over a given Transport: sendFrame writes a ModbusFrame, exchange returns one,
 * and both may throw IOException or ModbusException.
 */
package modbus.protocol;

import app.util.Logger;
import io.transport.Transport;
import java.io.IOException;

public interface ModbusTransport {

  void sendFrame(Transport port, ModbusFrame f) throws ModbusException, IOException;

  ModbusFrame exchange(Transport port, Logger lg, boolean debug) throws ModbusException, IOException;

  boolean isTcp();

  public void setTimeout(int timeout);
}
