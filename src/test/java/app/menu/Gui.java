package app.menu;

import static org.junit.jupiter.api.Assertions.fail;

import app.registration.Registration;
import data.Data;
import data.ProgramRunner;
import data.Settings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Drives the main window in tests. The window is built behind the licence check: the
 * registration details come from a static mock on the building thread.
 */
public class Gui
{
    /**
     * One window per test JVM, shared by every test; start resets its registers and settings.
     */
    static MainFrame frame;

    /** The main window, built once for the test JVM; every register is removed before a test. */
    public static MainFrame start() throws Exception
    {
        return start("Slave");
    }

    static String mode;

    /** The main window in the mode; a window of another mode is replaced. */
    public static MainFrame start(String mode) throws Exception
    {
        // A different mode needs a new window, so the old one is disposed on the event thread.
        if (frame != null && !mode.equals(Gui.mode))
        {
            MainFrame old = frame;
            onEdt(old::dispose);
            frame = null;
        }
        if (frame == null)
        {
            Gui.mode = mode;
            // The static mock holds only on this thread and only inside the try, so the frame must
            // be built here and not on the event thread.
            try (MockedStatic<Registration> registration = Mockito.mockStatic(Registration.class))
            {
                // The same key, 27, that main passes to the licence check.
                registration.when(() -> Registration.getRegistrationDetails(27)).thenReturn(new String[] {
                    "Registration details:", "   Reference: 1", "   License type: Full",
                    "   User: Test", "   Company: Test"});
                frame = new MainFrame(mode);
            }
            onEdt(() -> frame.setVisible(true));
        }
        // a load of registers from an earlier test ends first
        waitUntil("loads to end", () -> {
            // Dialogs are hidden on every poll. The wait ends only when no ProgramRunner thread is
            // alive.
            try { closeDialogs(); } catch (Exception e) { throw new RuntimeException(e); }
            return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ProgramRunner);
        });
        onEdt(() -> {
            Data.clearRegisters();
            Data.setModified(false);
            new Settings().copySettings(MainFrame.getSettings());
        });
        // Run after the reset so the data model uses the settings just copied.
        applySettings();
        onEdt(MainFrame::resetDisplay);
        return frame;
    }

    /** Applies the settings to the data model, as the settings dialogs do. */
    public static void applySettings() throws Exception
    {
        onEdt(() -> {
            try { MainFrame.applySettings(); } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    /** Runs on the event thread and waits for it. */
    public static void onEdt(Runnable task) throws Exception
    {
        SwingUtilities.invokeAndWait(task);
    }

    /** Computes a value on the event thread. */
    public static <T> T get(Callable<T> task) throws Exception
    {
        AtomicReference<T> result = new AtomicReference<T>();
        SwingUtilities.invokeAndWait(() -> {
            // An exception comes back out of invokeAndWait wrapped, not as the task's own
            // exception.
            try { result.set(task.call()); } catch (Exception e) { throw new RuntimeException(e); }
        });
        return result.get();
    }

    /** Clicks later on the event thread, so a modal dialog it opens does not block the test. */
    public static void click(AbstractButton button)
    {
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Clicks a menu item of the main window, e.g. menu("Edit", "Delete All"). */
    public static void menu(String menuName, String item) throws Exception
    {
        JMenuItem found = get(() -> {
            for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
            {
                JMenu menu = frame.getJMenuBar().getMenu(i);
                if (menu.getText().equals(menuName))
                    for (int j = 0; j < menu.getItemCount(); j++)
                        if (menu.getItem(j).getText().equals(item))
                            return menu.getItem(j);
            }
            return null;
        });
        if (found == null)
            fail("No menu item " + menuName + " > " + item);
        click(found);
    }

    public static void waitUntil(String what, BooleanSupplier condition) throws Exception
    {
        // Polls every 50 ms for up to 10 s. The condition runs on the test thread, not the event
        // thread.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end)
        {
            if (condition.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }

    /** Waits for the menu action that writes the file to end, not just to open it. */
    public static void saved(File file) throws Exception
    {
        // A non-empty file shows only that writing has begun.
        waitUntil("saved", () -> file.length() > 0);
        // The empty task waits for the event thread to finish the action that is writing the file.
        onEdt(() -> { });
    }

    /** The visible dialog whose title contains the text. */
    public static Dialog dialog(String title) throws Exception
    {
        // Component.class matches any child, so any visible dialog with that title and at least
        // one component matches.
        return dialog(title, Component.class);
    }

    /** The visible dialog whose title contains the text and that holds a part of the type. */
    public static Dialog dialog(String title, Class<?> part) throws Exception
    {
        AtomicReference<Dialog> found = new AtomicReference<Dialog>();
        waitUntil("dialog '" + title + "'", () -> {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing() && ((Dialog)w).getTitle().contains(title)
                    && !find((Dialog)w, part).isEmpty())
                {
                    found.set((Dialog)w);
                    return true;
                }
            return false;
        });
        return found.get();
    }

    /** The text of the option pane in a visible dialog with the title. */
    public static String message(String title) throws Exception
    {
        Dialog d = dialog(title, JOptionPane.class);
        return get(() -> {
            for (JOptionPane pane : find(d, JOptionPane.class))
                return String.valueOf(pane.getMessage());
            return null;
        });
    }

    /** Reads the message of the option pane with the title, then presses its button. */
    public static String answer(String title, String button) throws Exception
    {
        String text = message(title);
        Dialog d = dialog(title, JOptionPane.class);
        click(button(d, button));
        // Waiting here keeps the next dialog() call from finding this dialog again.
        waitUntil("dialog '" + title + "' to close", () -> !d.isShowing());
        return text;
    }

    public static boolean showing(String title)
    {
        for (Window w : Window.getWindows())
            if (w instanceof Dialog && w.isShowing() && ((Dialog)w).getTitle().contains(title))
                return true;
        return false;
    }

    public static AbstractButton button(Container c, String text) throws Exception
    {
        for (AbstractButton b : find(c, AbstractButton.class))
            if (text.equals(b.getText()))
                return b;
        fail("No button " + text);
        return null;
    }

    public static <T> List<T> find(Container c, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents())
        {
            // Pre-order: each child comes before its own descendants.
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                found.addAll(find((Container)child, type));
        }
        return found;
    }

    /** Answers the file chooser dialog with the title by choosing the file. */
    public static void choose(String title, File file) throws Exception
    {
        Dialog d = dialog(title, JFileChooser.class);
        onEdt(() -> {
            // The first chooser found is used; approveSelection closes the dialog with the file
            // chosen.
            JFileChooser chooser = find(d, JFileChooser.class).get(0);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** Hides every dialog left open by an earlier test. */
    public static void closeDialogs() throws Exception
    {
        onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing())
                    w.setVisible(false);
        });
    }
}
