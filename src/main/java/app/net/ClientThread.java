/*
 * Acts as a loopback test client for the application's own TCP server. It connects to localhost on
 * the configured port, writes a 4-byte test buffer, waits for any reply and repeats. Each reply is
 * read into the same buffer, so the next write sends back what was received. It stops when the
 * server closes the connection, the thread is interrupted or an I/O error occurs. It then closes
 * the socket and shows the resulting status on the Swing event thread.
 */
package app.net;

import app.menu.MainFrame;

import app.serial.ShowErrorRunnable;

import data.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Modbus TCP test Client for the Internal Server Socket of the Application.
 * It works as a TCP loopback diagnostic procedure for the internal TCP
 * server previously launched.
 */
public class ClientThread extends Thread
{
    Settings settings;
    String label;
    JFrame frame;
    Socket socket;
    byte[] buffer = new byte[10];
    InputStream input;
    OutputStream output;
    Socket clientSocket;
    boolean closed = false;
    String status = null;
    
    /**
     * Constructor for a new ClientThread Object
     * @param label   A String containing the label for this Object
     * @param frame   The parent Frame of this Object
     */
    public ClientThread(String label, JFrame frame)
    {
        this.settings = MainFrame.getSettings();
        this.label = label;
        this.frame = frame;
        input = null;
        output = null;
        clientSocket = null;
    } 
    
    /**
     * Run method for the ClientThread.
     */    
    public void run()
    {        
        byte[] testBuffer={3,4,5,6};
        try
        {
            clientSocket = new Socket("localhost",settings.getPort());
            input = clientSocket.getInputStream();
            output = clientSocket.getOutputStream();
            while(true)
            {         
                int length=0;
                if(isInterrupted()) throw new InterruptedIOException();
                if(length != 0)
                {
                  output.write(testBuffer,0,length);
                }
                else
                {
                  // length was just set to 0, so the whole test buffer is written; after the first
                  // round it holds the last bytes read, and any positions past a short read keep
                  // their earlier values.
                  output.write(testBuffer);
                }
                int timeout=0;
                // Keep reading until data arrives or the other end closes
                while(1 > 0)
                {
                    // With a 1000 ms read timeout, a silent server makes read throw a
                    // SocketTimeoutException, a subclass of InterruptedIOException; the catch
                    // below swallows it, so the interrupt flag is checked about once a second.
                    clientSocket.setSoTimeout(1000);
                    try
                    {
                      int nbytes;
                      nbytes = input.read(testBuffer);
                      if(nbytes > 0)
                      {
                          break;                 
                      }
                      else if(nbytes == -1)
                      {
                          closed = true;
                          break;
                      }
                      timeout = 0;
                    }
                    catch(InterruptedIOException iioe)
                    {
                        if(isInterrupted()) throw new InterruptedIOException();
                        timeout = 0;
                    }
                }
                if(closed == true) 
                {
                    status = "Other end closed";
                    break;
                }
            }
        } 
        catch (InterruptedIOException iioe) 
        {
            // Reached only through the explicit rethrows on interruption, because read timeouts
            // are swallowed by the inner catch.
            status = "User Disconnected";
        }
        catch (IOException e) 
        {
            if(e.getMessage() == null) status = "";
            else status = e.getMessage();
        }
        finally
        {
          try
          {
            if (clientSocket != null) clientSocket.close();
            if (input != null) input.close();
            if (output != null) output.close();
            // The status is posted with invokeLater so the dialog is built on the event dispatch
            // thread; an IOException from any of the close calls above skips it.
            SwingUtilities.invokeLater(
                 new ShowErrorRunnable(
                 status,"SocketClient: Socket Connection", frame, false));
          }
          catch (IOException ioe2) {}
        }
    }
}
