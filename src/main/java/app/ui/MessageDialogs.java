package app.ui;

import app.menu.MainFrame;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * MessageDialogs Class, a group of methods and Strings used to display
 * Modal Dialog type messages.
 * @see    JOptionPane
 */
public class MessageDialogs 
{
	/**
     * The error Title String.
     */
    private static String errorTitle = MainFrame.getAppName() +": Error";        
    
    /**
     * Gets the Error Title String.
     * @return  a String with the Error Title.
     */
    public static String getErrorTitle()
    {
        // The title is built once when the class loads, so a later change to the application name
        // does not reach it.
        return errorTitle;
    }
    
    /**
     * Shows a modal dialog Error message
     * @param parent  The parent Component.
     * @param message The String representing the message.
     * @param title   The String representing the title.
     */
    public static void showMessage(Component parent,String message, 
          String title)  
    {
    	// Blocks the calling thread until the user closes the dialog, since JOptionPane dialogs
    	// are modal.
    	JOptionPane.showMessageDialog(parent,message,title,
                         JOptionPane.ERROR_MESSAGE); 
    } 
    
    /**
     * Shows a modal dialog Question message
     * @param parent  The parent Component.
     * @param message The String representing the message.
     * @param title   The String representing the title.
     * @return  An int representing the response to the question.
     */
    public static int showConfirm(Component parent, String message, 
          String title)  
    {
        // Returns JOptionPane.YES_OPTION, NO_OPTION or CLOSED_OPTION when the dialog is dismissed
        // without a choice.
        return JOptionPane.showConfirmDialog(parent,message,title,
                               JOptionPane.YES_NO_OPTION);
    }
    
    /**
     * Shows a modal dialog Yes/No question with a warning icon
     * @param parent  The parent Component.
     * @param message The String representing the message.
     * @param title   The String representing the title.
     * @return  An int representing the response to the question.
     */
    public static int showWarningConfirm(Component parent, String message, 
          String title)  
    {
        // Only the warning icon differs from showConfirm.
        return JOptionPane.showConfirmDialog(parent,message,title,
                               JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
    }    
        
    /**
     * Divides the portion of a String that does not fit in a screen line.
     * If the length of the input String exceeds 50 characters a
     * carriage return is inserted and the String is wrapped properly.
     * @param value  The input String
     * @return  The wrapped String if applicable.
     */
    public static String wrapText(String value)
    {
        String nvalue = "";        
        // Breaks fall every 50 characters whatever the content, so words can be split; a 120
        // character input becomes 50, newline, 50, newline, 20.
        int cut = 50;
        // A string of exactly 50 characters is left unchanged, and an empty string returns empty;
        // a null input throws NullPointerException.
        while(value.length() > cut)
        {
            nvalue = nvalue + value.substring(0,cut);
            nvalue = nvalue + "\n";
            value = value.substring(cut);
        }
        nvalue = nvalue + value;
        return nvalue;
    }
}
