/*
 * Checks the help dialog and the About box through the shared main window. A page is named by its
 * file and anchor, read from the URL the help pane shows and matched against the dialog's own
 * current page. Links are followed by firing hyperlink events at the pane rather than by clicking.
 * The register test puts in a second static mock of Registration and resets the registered state
 * afterwards, since the window lasts for the whole test JVM.
 */
package app.menu;

import static app.menu.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import app.registration.Registration;

import java.net.URL;

import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

class HelpAboutTest
{
    HelpDialog help;

    @BeforeEach
    void setUp() throws Exception
    {
        start();
        help = MainFrame.getHelpDialog();
    }

    /** The page the help dialog shows, e.g. "settings.html#big_values". */
    String page()
    {
        URL url = help.pageView.getPage();
        // No page yet, or a page outside the help folder, gives null, which matches no expected
        // page, so shows keeps waiting.
        if (url == null || !url.getPath().contains("/modslavesim/newhelp/"))
            return null;
        String file = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
        return url.getRef() == null ? file : file + "#" + url.getRef();
    }

    /** Waits until the help dialog shows the page. */
    void shows(String page) throws Exception
    {
        dialog("ModSlaveSim: Help");
        // The wait ends only once the pane's URL and the dialog's current page both name the
        // expected page.
        waitUntil(page, () -> page.equals(page()) && page.equals(currentPage()));
    }

    void helpFrom(javax.swing.JDialog dialog, String page) throws Exception
    {
        // Closing the help dialog first makes sure the dialog found in shows is the one the Help
        // button opened.
        onEdt(help::dispose);
        click(button(dialog.getContentPane(), "Help"));
        shows(page);
    }

    @Test
    void helpMenuPagesOpenAndBackAndForwardWalkTheLinksFollowed() throws Exception
    {
        String[][] items = {{"Manual", "modslavesim.html"}, {"HOWTOs", "howto.html"},
                            {"Troubleshooting", "faq.html"}, {"Simulation Examples", "examples.html"}};
        for (String[] item : items)
        {
            menu("Help", item[0]);
            shows(item[1]);
            waitUntil("page text", () -> help.pageView.getText().contains("<h1>"));
        }

        menu("Help", "Manual");
        shows("modslavesim.html");
        follow("howto.html");
        follow("modslavesim_language.html");
        click(help.backButton);
        shows("howto.html");
        click(help.backButton);
        shows("modslavesim.html");
        // After two Back steps the history is at its first page, so Back is off, and Forward then
        // returns to howto.html.
        assertFalse(get(help.backButton::isEnabled));
        click(help.forwardButton);
        shows("howto.html");

        // an anchor of the page, then another page: Back returns to the anchor
        follow("#top", "howto.html#top");
        follow("faq.html");
        click(help.backButton);
        // Back goes to the anchor entry rather than to howto.html, so a jump to an anchor is a
        // history entry of its own.
        shows("howto.html#top");
    }

    String currentPage()
    {
        return help.currentPage;
    }

    void follow(String link) throws Exception
    {
        follow(link, link);
    }

    /** Activates a link of the page shown, as a click on it does, and waits for the page. */
    void follow(String link, String page) throws Exception
    {
        // The link is resolved against the current page: "#top" on howto.html gives
        // howto.html#top, which is why the two-argument form takes the expected page separately.
        URL url = new URL(get(help.pageView::getPage), link);
        onEdt(() -> help.pageView.fireHyperlinkUpdate(
            new HyperlinkEvent(help.pageView, HyperlinkEvent.EventType.ACTIVATED, url, link)));
        shows(page);
    }

    @Test
    void eachDialogsHelpButtonOpensItsPageAtItsAnchor() throws Exception
    {
        helpFrom(MainFrame.getSettingsDialog(), "settings.html#general_settings");
        helpFrom(MainFrame.getAddressMappingDialog(), "settings.html#address_mapping");
        helpFrom(MainFrame.getBigValuesDialog(), "settings.html#big_values");
        helpFrom(MainFrame.getInterfaceDialog(), "settings.html#master_interface_settings");
        helpFrom(MainFrame.getSocketSettingsDialog(), "settings.html#master_interface_settings");
        helpFrom(MainFrame.getSerialSettingsDialog(), "settings.html#master_interface_settings");
        helpFrom(MainFrame.getAddRegistersDialog(), "registers.html#register_editing");
        helpFrom(MainFrame.getDeleteRegisterDialog(), "registers.html#register_editing");
        helpFrom(MainFrame.getRegisterEditor(), "modslavesim_language.html");
        helpFrom(MainFrame.getTraceLog().traceDialog, "tracing.html");
    }

    @Test
    void aboutShowsLogoVersionRegistrationAndEnvironment() throws Exception
    {
        menu("Help", "About");
        AboutDialog about = (AboutDialog)dialog("About ModSlaveSim");
        String text = get(() -> find(about.getContentPane(), JTextArea.class).get(0).getText());
        // These lines come from the static mock in Gui.start, which was in place when the window
        // was built.
        assertTrue(text.contains("Registration details:"), text);
        assertTrue(text.contains("   User: Test"), text);
        assertTrue(text.contains("   License type: Full"), text);
        assertTrue(text.contains("Environment:"), text);
        assertTrue(text.contains(System.getProperty("java.home")), text);
        assertTrue(text.contains("Communications API is installed"), text);
        assertFalse(find(about.getContentPane(), LogoComponent.class).isEmpty());
        assertTrue(get(() -> find(about.getContentPane(), javax.swing.JLabel.class).get(0).getText())
                       .startsWith("ModSlaveSim "));
        click(button(about.getContentPane(), "Close"));
        waitUntil("closed", () -> !about.isShowing());
    }

    @Test
    void registerRefreshesTheAboutDetailsAndIsThenDisabled() throws Exception
    {
        // The item is taken by its position, and the text check confirms it is Register.
        JMenuItem register = get(() -> frame.getJMenuBar().getMenu(4).getItem(4));
        assertEquals("Register", register.getText());
        String[] full = {"Registration details:", "   Reference: 2", "   License type: Full",
                         "   User: New", "   Company: New"};
        try (MockedStatic<Registration> registration = Mockito.mockStatic(Registration.class))
        {
            // With the check answering true, the action takes the new details and disables itself.
            // click is not used, because it would run the listener later on the event thread,
            // outside the thread this mock covers.
            registration.when(() -> Registration.checkRegistered(27)).thenReturn(true);
            registration.when(() -> Registration.getRegistrationDetails(27)).thenReturn(full);
            // on this thread, where the licence check is mocked
            register.getActionListeners()[0].actionPerformed(null);
        }
        assertArrayEquals(full, MainFrame.getAboutDialog().textLines);
        assertTrue(MainFrame.isRegistered());
        assertFalse(register.isEnabled());
        // Later tests in this JVM share the window, so the unregistered state and the enabled item
        // are put back.
        MainFrame.setRegistered(false);
        onEdt(() -> register.setEnabled(true));
    }
}
