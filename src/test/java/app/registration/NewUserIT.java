/*
 * Copies the built jar to a temporary folder and runs NewUserDriver in a child JVM whose home
 * folder is empty, so the program finds no registration. After the driver cancels, the child must
 * exit with code 1, having printed both error messages and a non-empty product id, and must never
 * report the main window.
 */
package app.registration;

import static org.junit.jupiter.api.Assertions.*;

import app.menu.ExitTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start as a new user, from the program's jar with an empty home folder.
 */
class NewUserIT
{
    @TempDir
    File dir;

    @Test
    void theLicenceCheckAsksForDetailsAndAKeyAndCancelEndsTheProgram() throws Exception
    {
        File jar = new File(dir, "modslavesim.jar");
        Files.copy(new File("target/modslavesim.jar").toPath(), jar.toPath());
        File home = new File(dir, "home");
        home.mkdir();
        StringBuilder output = new StringBuilder();
        // The copied jar comes first on the child's class path, ahead of this JVM's class path,
        // which supplies the driver.
        int code = ExitTest.runChild(home, output, jar + File.pathSeparator + System.getProperty("java.class.path"),
                                     NewUserDriver.class.getName());
        String text = output.toString();
        assertEquals(1, code, text);
        assertTrue(text.contains("ERROR: You must enter a user name and a company name"), text);
        assertTrue(text.matches("(?s).*PRODUCT ID: \\S+.*"), text);
        assertTrue(text.contains("ERROR: Invalid key"), text);
        assertFalse(text.contains("MAIN WINDOW"), text);
    }
}
