package modbus.protocol;

import app.util.Logger;
import io.transport.Transport;
import java.io.IOException;

/**
 * Transport abstraction for Modbus frames; sendFrame writes one frame and exchange returns the
 * next frame received on the given port.
 */
public interface ModbusTransport {

  void sendFrame(Transport port, Frame2 f) throws ModbusException, IOException;

  Frame2 exchange(Transport port, Logger lg, boolean debug) throws ModbusException, IOException;

  boolean isOpen();

  public void setTimeout(int timeout);
}
