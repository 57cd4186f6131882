package app.net;

import app.menu.MainFrame;

import app.serial.ShowErrorRunnable;

import app.ui.MessageDialogs;

import data.Settings;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Server Socket thread for Modbus TCP Client connections
 * from external clients.
 */
public class ServerThread extends Thread 
{
  /**
   * The Communication parameters configuration object.
   */
  Settings settings;

  /**
   * The ArrayList of accepted client connections.
   */
  ArrayList clients;

  /**
   * The ServerSocket for this object
   */
  ServerSocket serverSocket;

  /**
   * The JFrame used to host any error displays if needed.
   */
  JFrame frame;

  /**
   * The String that contains the status of the thread.
   */
  String status;

  /**
   * The Title String of any error message displayed by this thread.
   */
  String errorTitle;

  /**
   * The Label String of the status Label.
   */
  String label;

  /**
   * Creates the Server Thread for Modbus TCP connections.
   * @param label String - the String with the name of the server Thread.
   * @param frame JFrame - the host for display of the error messages.
   */
  public ServerThread(String label, JFrame frame) 
  {
    settings = MainFrame.getSettings();
    clients = new ArrayList();
    serverSocket = null;
    this.frame = frame;
    status = "";
    errorTitle = MessageDialogs.getErrorTitle();
    this.label = label;
  }

  /**
   * Server Socket thread for Modbus TCP accepting client connections from
   * external clients.
   */
  public void run() 
  {
    try 
    {
      // An empty bind address listens on all local interfaces; otherwise only the named address is
      // used.
      if(settings.getHost().equals("")) 
      {
        // The backlog of 5 limits how many connections wait for accept before further ones are
        // refused.
        serverSocket = new ServerSocket(settings.getPort(), 5);
      }
      else 
      {
        serverSocket = new ServerSocket(settings.getPort(), 5,
            InetAddress.getByName(settings.getHost()));
      }
      Socket newSocket = null;
      ClientHandler handler = null;
      while (true) 
      {
        if(MainFrame.isStopping()) 
        {
          throw new InterruptedException("Disconnecting");
        }
        // The one second accept timeout lets the loop check the stopping flag at least once a
        // second.
        serverSocket.setSoTimeout(1000);
          try 
          {
            newSocket = serverSocket.accept();
          }
          catch (InterruptedIOException timeoutException) 
          {
            // A timeout only means no client arrived, so the loop goes back to checking the
            // stopping flag.
            continue;
          }
          try 
          {
            handler = new ClientHandler(frame, newSocket);
          }
          catch(IOException ioe) 
          {
            // The socket is closed here because no handler exists to take ownership of it.
            closeQuietly(newSocket);
            MessageDialogs.showMessage(frame, describeError(ioe), errorTitle);
            continue;
          }
          // Daemon handlers do not keep the JVM running after the other threads end.
          handler.setDaemon(true);
          handler.start();
          // handlers whose client has gone are dropped from the list
          clients.removeIf(client -> !((ClientHandler)client).isAlive());
          clients.add(handler);
          handler = null;
          newSocket = null;
      }
    }
    catch(InterruptedException ie) 
    {
      status = "User Disconnected";
      Iterator it = clients.listIterator();
      while(it.hasNext()) 
      {
        ClientHandler ch = (ClientHandler)it.next();
        // Handlers notice the interrupt only when their loop condition is next checked.
        ch.interrupt();
        ch = null;
      }
    }
    catch (IOException ex) 
    {
      status = "Socket Connection Error:\n" + describeError(ex);
    }
    finally 
    {
      // Runs on every exit path so the listening port is released.
      closeQuietly(serverSocket);
      // The final status is shown on the Swing event thread, as Swing components must not be
      // touched from this thread.
      SwingUtilities.invokeLater(
          new ShowErrorRunnable(status, errorTitle, frame, false));
    }
  }

  /**
   * Returns a String containing the text of the Exception message if it is
   * not null, if it is null an empty("") String is returned.
   * @param ex Exception - The Exception to be described
   * @return a String describing the exception.
   */
  private String describeError(Exception ex) 
  {
    String errorText;
    if(ex.getMessage() != null) errorText = ex.getMessage();
    else errorText="";
    return errorText;
  }

  /**
   * Closes an Object Socket or ServerSocket
   * @param s Object - The Socket or ServerSocket to close.
   */
  private synchronized void closeQuietly(Object s) 
  {
    try 
    {
      if(s != null) 
      {
        // Objects of any other type are ignored without error.
        if(s instanceof ServerSocket) ((ServerSocket)s).close();
        else if(s instanceof Socket) ((Socket)s).close();
      }
    }
    catch (IOException ioe) { /* Nothing */ }
  }
}
