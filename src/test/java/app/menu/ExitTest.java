/*
 * Checks File > Exit end to end in a separate JVM, because the action ends the JVM it runs in.
 * ExitDriver adds two registers, chooses Exit, accepts the save prompt and picks the file. The
 * test then checks the child's exit code and output, and reads the saved registers back as
 * serialized objects.
 */
package app.menu;

import static org.junit.jupiter.api.Assertions.*;

import data.Register;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ExitTest
{
    @TempDir
    File dir;

    /** Runs the class's main in a child JVM with this JVM's class path; returns its exit code. */
    public static int runChild(File home, StringBuilder output, String classPath, String mainClass, String... args) throws Exception
    {
        // The child runs with user.home set to the given folder, and its standard error is merged
        // into the output that is returned.
        java.util.List<String> command = new java.util.ArrayList<String>(java.util.List.of(
            System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-cp", classPath, mainClass));
        command.addAll(java.util.List.of(args));
        Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
        if (!child.waitFor(60, TimeUnit.SECONDS))
        {
            child.destroyForcibly();
            fail("child JVM did not end");
        }
        output.append(new String(child.getInputStream().readAllBytes()));
        return child.exitValue();
    }

    @Test
    void exitOffersToSaveModifiedRegistersThenExits() throws Exception
    {
        File file = new File(dir, "registers.dat");
        StringBuilder output = new StringBuilder();
        int code = runChild(dir, output, System.getProperty("java.class.path"), ExitDriver.class.getName(),
                            file.getPath());
        // Exit code 0 shows that Exit ended the child; otherwise the driver sleeps 20 seconds and
        // exits with 3.
        assertEquals(0, code, output.toString());
        assertTrue(output.toString().contains("ASKED: Do you want to save registers to a file?"), output.toString());
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
        {
            // addInt16 with count 2 wrote registers 100 and 101, and they are read back in that
            // order.
            assertEquals(100, ((Register)in.readObject()).getAddress());
            assertEquals(101, ((Register)in.readObject()).getAddress());
        }
    }
}
