package app.registration;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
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
            press(intro, "Continue");
            System.out.println("ERROR: " + answer("Error"));
            List<JTextField> fields = find(intro, JTextField.class);
            SwingUtilities.invokeAndWait(() -> {
                fields.get(0).setText("Test User");
                fields.get(1).setText("None");
            });
            press(intro, "Continue");
            Dialog keyEntry = dialog("Enter registration key");
            List<JTextField> keyFields = find(keyEntry, JTextField.class);
            System.out.println("PRODUCT ID: " + keyFields.get(2).getText());
            SwingUtilities.invokeAndWait(() -> keyFields.get(3).setText("1234-5678-9012"));
            press(keyEntry, "Register");
            System.out.println("ERROR: " + answer("Error"));
            press(keyEntry, "Cancel");
            press(intro, "Cancel");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(2);
        }
    }

    static Dialog dialog(String title) throws Exception
    {
        for (int i = 0; i < 400; i++)
        {
            for (Window w : Window.getWindows())
            {
                if (w instanceof Frame && w.isShowing() && ((Frame)w).getTitle().contains("Modbus Slave Simulator"))
                    System.out.println("MAIN WINDOW SHOWN");
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog)w).getTitle()))
                    return (Dialog)w;
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("No dialog " + title);
    }

    /** Reads the message of the option pane with the title and presses OK. */
    static String answer(String title) throws Exception
    {
        Dialog d = dialog(title);
        String message = String.valueOf(find(d, JOptionPane.class).get(0).getMessage());
        press(d, "OK");
        for (int i = 0; i < 100 && d.isShowing(); i++)
            Thread.sleep(50);
        return message;
    }

    static void press(Container c, String text)
    {
        for (AbstractButton b : find(c, AbstractButton.class))
            if (text.equals(b.getText()))
            {
                SwingUtilities.invokeLater(b::doClick);
                return;
            }
        throw new IllegalStateException("No button " + text);
    }

    static <T> List<T> find(Container c, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                found.addAll(find((Container)child, type));
        }
        return found;
    }
}
