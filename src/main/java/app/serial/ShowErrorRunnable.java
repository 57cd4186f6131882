package app.serial;

import app.menu.MainFrame;

import app.ui.MessageDialogs;

import javax.swing.JFrame;

/**
 * Reports a communication error to the user and resets the application state.
 */

public class ShowErrorRunnable implements Runnable
{
    String title;
    String message;
    JFrame parentFrame;
    boolean reconnect;

    /**
     * Constructs a ShowErrorRunnable.
     */

    public ShowErrorRunnable(String message, String title, JFrame frame, boolean update)
    {
        this.title = title;
        this.message = message;
        parentFrame = frame;
        reconnect = update;
    }

    /**
     * Shows the message and updates the run state. For errors other than runtime errors
     * the connection is reset; a user disconnect shows no message.
     */

    public void run()
    {
        // Runtime errors only show the message and update cycling; the connection is left as it
        // is.
        if (title.equals(MainFrame.getAppName() + ": Runtime Error"))
        {
            MessageDialogs.showMessage(parentFrame, message, title);
            MainFrame.setCycling(reconnect);
            MainFrame.updateRunState();
        }
        else
        {
            // A user disconnect resets silently and every other error is shown first. The message
            // must be non-null here.
            if (!message.equals("User Disconnected"))
                MessageDialogs.showMessage(parentFrame, message, title);
            resetConnection();
        }
    }

    /**
     * Reset the connection after an error.
     */

    private synchronized void resetConnection()
    {
        // The flags are cleared before clearConnections and updateRunState, so the run state is
        // recomputed from the reset values.
        MainFrame.setStopping(false);
        MainFrame.setConnected(reconnect);
        MainFrame.setUpdating(false);

        MainFrame.clearConnections();

        MainFrame.updateRunState();
    }
}
