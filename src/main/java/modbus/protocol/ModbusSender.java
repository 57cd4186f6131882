/*
 * Sends a request and returns its response; close ends the sender.
 */
package modbus.protocol;

public interface ModbusSender {

  ModbusResponse sendRequest(ModbusRequest request) throws ModbusException;

  void close();
}
