/*
 * Opens the configured serial port and starts a daemon polling worker for the slave, or stops that
 * worker. Results are stored through MainFrame's static setters. Any failure shows a message,
 * unticks Connected and clears the stored connection references.
 */
package app.menu;

import java.io.IOException;

import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;
import javax.swing.JFrame;

import app.serial.ModbusPollThread;
import app.serial.PortConfigException;
import app.serial.SerialPortConnector;
import app.ui.MessageDialogs;

public class PortConnector {

	JFrame parentFrame;
	private String title;


	PortConnector(JFrame parentFrame) {

		this.parentFrame = parentFrame;
		title = MessageDialogs.getErrorTitle();
	}

	/**
	 * The port is opened first and the worker is then built on it; each failure returns at once.
	 * The run state is entered only after both succeed, with updating set first so the settings
	 * controls are locked as well. Disconnecting sets stopping, then interrupts the stored worker,
	 * which must exist.
	 */
	synchronized void toggleConnection(boolean connecting) {
		// Built on every call but shown only for the port-in-use and no-such-port cases; other
		// failures show the exception's own message.
		String text = "Can't open port: " +
			MainFrame.getSettings().getPortName() +
			"\nNo such port, or the port is in use, or you don't\n" +
			"have permission to access it.\n" +
			"If the port has become available since you\n" +
			"started ModSlaveSim, you may need to restart it.";

		if (connecting) {
			try {
				MainFrame.setSerialConnection(
					new SerialPortConnector("Slave"));
			} catch (PortConfigException p) {
				showError(p, "");
				return;
			} catch (PortInUseException i) {
				showError(i, text);
				return;
			} catch (NoSuchPortException n) {
				showError(n, text);
				return;
			} catch (UnsupportedCommOperationException u) {
				showError(u, "");
				return;
			} catch (IOException e) {
				showError(e, "");
				return;
			}

			try {
				MainFrame.setSerialWorker(new ModbusPollThread("Slave",
					MainFrame.getSerialConnection().getPort(), parentFrame));

			} catch (IOException e) {
				showError(e, "");
				return;
			}

			MainFrame.setUpdating(true);
			MainFrame.enterRunState();
			MainFrame.getSerialWorker().setDaemon(true);
			MainFrame.getSerialWorker().start();

		} else {
			MainFrame.setStopping(true);
			MainFrame.getSerialWorker().interrupt();
		}

		return;
	}

	/**
	 * Empty text means "use the exception message"; a null message is shown as an empty string.
	 */
	private void showError(Exception e, String text) {

		if (text.equals("")) {
			MessageDialogs.showMessage(parentFrame,
				(e.getMessage() == null) ? ""
				: e.getMessage(),
				title);
		} else {
			MessageDialogs.showMessage(parentFrame, text, title);
		}

		MainFrame.setConnected(false);
		MainFrame.clearConnections();

		return;
	}

}
