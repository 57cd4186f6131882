package app.util;

import javax.swing.JOptionPane;

/**
 * Checks the Java version the program runs on.
 */
public class RegisterEditor
{
    /**
     * Stops the program with a message when the running Java is older than the minimum
     * specification version, given as "1.3" or "17".
     */
    public static void checkVersion(String minimum)
    {
        String running = System.getProperty("java.specification.version");
        // The running Java is compared on major numbers only, so "1.8" counts as 8 against "17".
        if (majorVersion(running) < majorVersion(minimum))
        {
            JOptionPane.showMessageDialog(null, "This program needs Java " + minimum +
                                          " or later;\nthis is Java " + running + ".",
                                          "Error", JOptionPane.ERROR_MESSAGE);
            // Exits with status 1 once the modal message box has been closed.
            System.exit(1);
        }
    }

    // "1.8" gives 8, "17" gives 17
    private static int majorVersion(String version)
    {
        // The dot is escaped because split takes a regular expression.
        String[] parts = version.split("\\.");
        // The older "1.x" form carries the major number second; "17" or "17.0.2" carry it first.
        if (parts[0].equals("1") && parts.length > 1)
            return Integer.parseInt(parts[1]);
        return Integer.parseInt(parts[0]);
    }
}
