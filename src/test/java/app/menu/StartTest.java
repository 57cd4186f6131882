/*
 * Starts the whole program through its main entry with the licence check stubbed to report a full
 * registration, then checks that the main window appears with its title, exit-on-close behaviour,
 * a disabled Register item and slave id 1. The static mock is closed before the window checks, so
 * it covers only the start-up calls. The finally block resets the registered flag and disposes
 * both the new window and any frame the shared helper holds, so later GUI tests start from
 * nothing.
 */
package app.menu;

import static app.menu.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import app.registration.Registration;
import modslavesim.ModSlaveSim;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

class StartTest
{
    @Test
    void theLicenceCheckComesFirstThenTheMainWindow() throws Exception
    {
        closeDialogs();
        try (MockedStatic<Registration> registration = Mockito.mockStatic(Registration.class))
        {
            // The stubbed check passes, and the details describe a full licence, which is why
            // Register is expected to be greyed out below.
            registration.when(() -> Registration.checkEvaluation(27)).thenReturn(true);
            registration.when(() -> Registration.getRegistrationDetails(27)).thenReturn(new String[] {
                "Registration details:", "   Reference: 1", "   License type: Full",
                "   User: Test", "   Company: Test"});
            ModSlaveSim.main(new String[0]);
            // Verifying inside the try block proves that main asked for the check while the mock
            // was still active.
            registration.verify(() -> Registration.checkEvaluation(27));
        }
        MainFrame window = ModSlaveSim.window;
        try
        {
            waitUntil("main window", window::isShowing);
            assertEquals("ModSlaveSim - Modbus Slave Simulator - Example Software", window.getTitle());
            assertEquals(JFrame.EXIT_ON_CLOSE, window.getDefaultCloseOperation());
            // a full licence: Register is not offered
            assertTrue(MainFrame.isRegistered());
            // Menu 4, item 4 is read on the event thread; with the full licence it must be
            // disabled.
            assertFalse(get(() -> window.getJMenuBar().getMenu(4).getItem(4).isEnabled()));
            assertEquals(1, MainFrame.getModbusSlave().getSlaveId());
        }
        finally
        {
            MainFrame.setRegistered(false);
            onEdt(window::dispose);
            if (frame != null)
                onEdt(frame::dispose);
            // Clearing the shared field keeps the next test from disposing or reusing this window.
            frame = null;
        }
    }
}
