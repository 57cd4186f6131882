package app.gui;

import app.util.ErrorText;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * These methods show simple dialog boxes.
 */
public class Dialogs {

    /**
     * Show the info from an exception in a dialog box
     */
    public static void showException(Component dialog, Throwable t)
    {
        // The message and title both come from ErrorText for the throwable.
        JOptionPane.showMessageDialog(dialog, ErrorText.getMessage(t), ErrorText.getTitle(t), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Show a title and message in a warning dialog box
     */
    public static void showWarning(Component dialog, String message, String title)
    {
        JOptionPane.showMessageDialog(dialog, message,
                                      title,
                                      JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Show a title and message in a warning dialog box
     */
    public static void showWarningLines(Component dialog, String[] message, String title)
    {
        // JOptionPane shows each array element on its own line.
        JOptionPane.showMessageDialog(dialog, message,
                                      title,
                                      JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Show a title and message in a error dialog box
     */
    public static void showError(Component dialog, String message, String title)
    {
        JOptionPane.showMessageDialog(dialog, message,
                                      title,
                                      JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Show a title and message in a error dialog box
     */
    public static void showErrorLines(Component dialog, String[] message, String title)
    {
        JOptionPane.showMessageDialog(dialog, message,
                                      title,
                                      JOptionPane.ERROR_MESSAGE);
    }

}
