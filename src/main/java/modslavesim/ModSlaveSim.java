package modslavesim;

import app.menu.MainFrame;
import app.registration.Registration;

import javax.swing.JFrame;

/**
 * Starts the program: the licence check first, then the main window. The optional argument is the
 * mode; "Slave" (the default) answers a Modbus master, any other mode runs the loopback test client.
 */
public class ModSlaveSim
{
	public static MainFrame window;

	public static void main(String[] args)
	{
		// true for a full licence, false for an evaluation; any other outcome exits
		MainFrame.setRegistered(Registration.checkEvaluation(27));

		window = new MainFrame(args.length > 0 ? args[0] : "Slave");
		// Closing the main window ends the JVM.
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		window.setVisible(true);
	}
}
