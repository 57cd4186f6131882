/*
 * Serves one accepted socket. The constructor picks a frame codec from the configured protocol,
 * wraps the socket in a transport and joins both in a Connection that logs to the shared trace
 * log. run then loops, passing each received request to the application's Modbus slave and writing
 * back either its response or an exception response. When the loop ends, run closes the socket.
 */
package app.net;

import app.menu.MainFrame;

import app.modbus.ModbusDataAccess;

import io.transport.SocketTransport;
import io.transport.Transport;

import modbus.protocol.AsciiMessageCodec;
import modbus.protocol.Connection;
import modbus.protocol.FrameCodec;
import modbus.protocol.ModbusConstants;
import modbus.protocol.ModbusException;
import modbus.protocol.ModbusRequest;
import modbus.protocol.ModbusResponse;
import modbus.protocol.ModbusTransport;
import modbus.protocol.RtuMessageCodec;

import java.io.IOException;
import java.net.Socket;

import javax.swing.JFrame;

/**
 * Thread serving the Modbus requests of one accepted client connection.
 */
public class ClientHandler extends Thread 
{
  JFrame frame;
  Connection connection;
  ModbusDataAccess dataModel;
  Socket socket;
  ModbusTransport messageLayer;
  Transport streamTransport;
  
  public ClientHandler(JFrame frame, Socket socket) throws IOException
  {
    this.frame = frame;
    this.socket = socket;
    dataModel = MainFrame.getDataModel();
    // The codec is built before the transport, so an unrecognised protocol setting throws before
    // any transport is opened on the socket.
    messageLayer = createProtocol();   
    try 
    {
      streamTransport = new SocketTransport(socket);
      streamTransport.setFirstByteTimeout(1000);
    }
    catch(IOException ioe) 
    {
      throw ioe;
    }
    connection = new Connection(streamTransport,messageLayer);
    connection.setLogger(MainFrame.getTraceLog());    
  }
  
  /**
   * Creates the correct Protocol stack object according to the packet
   * type selected on the Transport panel.
   * @return A ModbusProtocol object.
   */
  private ModbusTransport createProtocol()
  {
    String protocol =  MainFrame.getSettings().getProtocol();
    ModbusTransport transport;
    if(protocol.equals("TCP"))
    {
    	transport = new FrameCodec();
    }
    else if(protocol.equals("RTU"))
    {
    	transport = new RtuMessageCodec();
    }
    else if(protocol.equals("ASCII"))
    {
    	transport = new AsciiMessageCodec();                            
    }
    else
    {  
      throw new IllegalArgumentException("Unknown Packet"+protocol);
    }
    return transport;
  }
    
  /**
   * Receives requests and answers them until the connection is closed
   * (error code 10), the thread is interrupted or the application stops.
   */
  public void run() 
  {
    boolean closed = false;
    while(!closed && !this.isInterrupted() && !MainFrame.isStopping()) 
    {
      try
      {
        ModbusRequest request = connection.receiveRequest();
        ModbusResponse response = null;
        try 
        {
          response = MainFrame.getModbusSlave().sendRequest(request);
        }
        catch(ModbusException ex) 
        {
          // Requests addressed to slave id 0, the Modbus broadcast address, get no reply even when
          // the slave fails; any other id gets an exception response carrying the error code.
          if(request.getSlaveId() == 0) 
          {
            response = null;
          }
          else 
          {
            response = request.createExceptionResponse(ex.getErrorCode());
          }
        }
        // A null response, whether from the broadcast case or returned by the slave, sends
        // nothing.
        if(response != null) connection.sendFrame(response);
      }
      catch(ModbusException ex) 
      {
        // Only a NO_PATH_TO_TARGET error ends the loop; any other failure while receiving or
        // sending is dropped, and the next request is awaited.
        if(ex.getErrorCode() == ModbusConstants.NO_PATH_TO_TARGET) closed = true;
      }
    }
    closeQuietly(socket);
    return;
  }
  
  private synchronized void closeQuietly(Socket socket) 
  {
    try 
    {  
      if(socket != null) socket.close();
    }
    catch (IOException ioe) { /* */ }
  }
}
