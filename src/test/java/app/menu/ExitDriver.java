package app.menu;

import static app.menu.Gui.*;

import java.io.File;

/**
 * Runs in a child JVM, since File > Exit ends the JVM: adds registers, then exits and saves them
 * to the file named by the argument.
 */
public class ExitDriver
{
    public static void main(String[] args) throws Exception
    {
        start();
        RegistersTest.addInt16("100", "2");
        menu("File", "Exit");
        System.out.println("ASKED: " + answer("Saving Registers", "Yes"));
        choose("Loading/Saving Registers", new File(args[0]));
        // Reached only if File > Exit did not end the JVM; exit code 3 then fails the test, which
        // expects 0.
        Thread.sleep(20000);
        System.exit(3);
    }
}
