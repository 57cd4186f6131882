/*
 * Runs as the main class of a child JVM: a daemon thread fills in the licence dialogs while the
 * program's main runs on the main thread. It continues once with empty name fields to draw an
 * error, fills them, enters a registration key, prints the product id and the error shown, then
 * cancels both dialogs. Each printed line lets the parent test check what was shown; the MAIN
 * WINDOW lines appear only if the program goes on to open its window.
 */
package app.registration;

import static app.menu.Gui.*;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import modslavesim.ModSlaveSim;

/**
 * Runs in a child JVM from the program's jar: starts the program as a new user and answers the
 * licence dialogs as that user would, printing what they show.
 */
public class NewUserDriver
{
    public static void main(String[] args) throws Exception
    {
        Thread driver = new Thread(NewUserDriver::drive);
        // Being a daemon, the thread's endless loop does not keep the JVM alive once the program
        // ends.
        driver.setDaemon(true);
        driver.start();
        ModSlaveSim.main(new String[0]);
        System.out.println("MAIN WINDOW OPENED");
    }

    static void drive()
    {
        try
        {
            Dialog intro = dialog("Register product");
            click(button(intro, "Continue"));
            // Continue with empty fields must be refused; the message is printed for the parent to
            // check.
            System.out.println("ERROR: " + answer("Error", "OK"));
            List<JTextField> fields = find(intro, JTextField.class);
            SwingUtilities.invokeAndWait(() -> {
                fields.get(0).setText("Test User");
                fields.get(1).setText("None");
            });
            click(button(intro, "Continue"));
            Dialog keyEntry = dialog("Enter registration key");
            List<JTextField> keyFields = find(keyEntry, JTextField.class);
            // The third text field holds the product id, printed so that the parent can check it
            // is not empty.
            System.out.println("PRODUCT ID: " + keyFields.get(2).getText());
            SwingUtilities.invokeAndWait(() -> keyFields.get(3).setText("1234-5678-9012"));
            click(button(keyEntry, "Register"));
            System.out.println("ERROR: " + answer("Error", "OK"));
            click(button(keyEntry, "Cancel"));
            click(button(intro, "Cancel"));
            for (;;)
            {
                for (Window w : Window.getWindows())
                    if (w instanceof Frame && w.isShowing() && ((Frame)w).getTitle().contains("Modbus Slave Simulator"))
                        System.out.println("MAIN WINDOW SHOWN");
                Thread.sleep(50);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            // Exit code 2 tells the parent that the driver itself failed.
            System.exit(2);
        }
    }
}
