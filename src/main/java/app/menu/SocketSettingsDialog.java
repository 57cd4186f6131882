/*
 * Edits the host and port kept in the shared settings. Each field is checked and stored when Enter
 * is pressed, when it permanently loses focus, and again when Close is pressed. A failed port
 * check shows an error, and on focus loss focus is pulled back to the port field. Host text is
 * stored trimmed with no other check. The port must be a whole number from 1 to 65535. loadFields
 * and updateEnabled bring the fields and their enabled state back in line with the application.
 */
package app.menu;

import data.Settings;

import app.ui.MessageDialogs;
import app.ui.ValidationException;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

class SocketSettingsDialog extends JDialog
{
	JTextField hostField;
	JTextField portField;
	JCheckBox optionBox;
	
	JButton closeButton;
	JButton helpButton;
	
	/**
	 * Taken once at construction, and validateHost and validatePort write through this reference.
	 * loadFields, by contrast, reads MainFrame.getSettings() afresh.
	 */
	Settings settings;
	SocketSettingsDialog dialog = this;
	
	SocketSettingsDialog(JFrame owner)
	{
		super(owner);
		
		settings = MainFrame.getSettings();
		
		Border hostBorder = 
			BorderFactory.createEmptyBorder(20, 30, 10, 10);
		Border portBorder =
			BorderFactory.createEmptyBorder(10, 30, 10, 10);
		MatteBorder hostFieldBorder = BorderFactory.createMatteBorder(20, 10, 10,20, 
			owner.getBackground());
		MatteBorder portFieldBorder = BorderFactory.createMatteBorder(10, 10, 10,20, 
				owner.getBackground());
		
		JLabel hostLabel = new JLabel("Host:");
		hostLabel.setToolTipText(
			"<html>Host name or IP address on which to accept connections<br>"
			+ "Leave empty for any address</html>");
		String data = settings.getHost();
		// The host field starts exactly as many columns wide as the stored host text.
		hostField = new JTextField(data, data.length());
		// Sets only the starting state; updateEnabled keeps it current later on.
		if (MainFrame.isUpdating()) hostField.setEnabled(false);
		
		JLabel portLabel = new JLabel("Port:");
		portLabel.setToolTipText("Port number");
		data = String.valueOf(settings.getPort());
		portField = new JTextField(data, 20);
		if (MainFrame.isUpdating()) portField.setEnabled(false);
		closeButton = new JButton("Close");
		helpButton = new JButton("Help");
		
		hostLabel.setBorder(hostBorder);
		portLabel.setBorder(portBorder);
		
		hostField.setBorder(new CompoundBorder(hostFieldBorder,hostField.getBorder()));
		portField.setBorder(new CompoundBorder(portFieldBorder,portField.getBorder()));
		Container pane = getContentPane();
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		setTitle(MainFrame.getAppName() + ": " + "Socket Settings");
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
		JPanel buttonPanel = new JPanel();
		
		JPanel labelPanel = new JPanel();
		GridLayout layoutManager = new GridLayout(3,1);
		labelPanel.setLayout(layoutManager);
		JPanel fieldPanel = new JPanel();
		fieldPanel.setLayout(layoutManager);
		labelPanel.add(hostLabel);
		labelPanel.add(portLabel);
		fieldPanel.add(hostField);
		fieldPanel.add(portField);
		mainPanel.add(labelPanel);
		mainPanel.add(fieldPanel);
		
		buttonPanel.add(closeButton);
		buttonPanel.add(helpButton);
		
		pane.add(mainPanel);
		pane.add(buttonPanel);
		pack();
		
		/** validate the host field at a change of focus
		 */
		hostField.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e)
			{
				// Temporary focus losses, such as switching to another window, are ignored, so
				// validation runs only when the user moves to another component.
				if (e.getComponent() == hostField && ! e.isTemporary())
				{
					if (! validateHost())
					{
						// Never reached in practice, because validateHost always returns true.
						hostField.requestFocus();
					}
				}
			}
		});
		/** validate the port field at focus change
		 * 
		 */
		portField.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e)
			{
				if (e.getComponent() == portField && ! e.isTemporary())
				{
					if (! validatePort())
					{
						// Returns focus to the port field after the error, so the user cannot
						// leave it with an invalid port.
						portField.requestFocus();
					}
				} // end if
			}

		});
		
		/** validate the host field when "Enter" is pressed
		 * 
		 */
		
		hostField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				validateHost();
			}
		});

		/** validate the port field when "Enter" is pressed
		 * 
		 */
		
		portField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				validatePort();
			}
		});
		
		closeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Validation stops at the first failing check, which leaves the dialog open. Each
				// check also stores its value in settings as it passes.
				if (! validateHost()) // set host
				{
					return;
				}
				
				if (! validatePort()) // set port
				{
					return;
				}
				
				setVisible(false);
			}
		});
		
		helpButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				MainFrame.getHelpDialog().showPage("settings.html#master_interface_settings");
			}
		});
		setLocationRelativeTo(owner);
	} // end constructor SocketSettingsDialog
	
	/**
	 * Returns -1 if either check fails and 0 if both pass. The dialog is hidden only when both
	 * pass and the argument is true.
	 */
	int validateAndClose(boolean displayError)
	{
		if (! validateHost()) // set host
		{
			return (-1);
		} // end if
		
		if (! validatePort()) // set port
		{
			return (-1);
		} // end if
		
		if (displayError)
		{
			setVisible(false);
		} // end if
		return (0);
	}
	
	/**
	 * enable or disable according to running state
	 */
	void updateEnabled()
	{
		// Only the host and port fields are toggled; Close and Help stay usable.
		portField.setEnabled(! MainFrame.isUpdating());
		hostField.setEnabled(! MainFrame.isUpdating());
	} // end updateEnabled
	
	public boolean validateHost()
	{	
		String title = "";
		String text = hostField.getText().trim();
		// Any text is stored, including an empty string, and the result is always true.
		settings.setHost(text);
		return true;
	}
	
	public boolean validatePort()
	{
		String title = "ModSlavesim: Error ";
		String message = "";
		int portID = 0;
		try
		{
			String text = portField.getText().trim();
			// Empty input gets its own message instead of the range message.
			if (text.equals(""))	throw new ValidationException("Port: value missing");

			// For example, 70000 parses but fails the range check below. An entry such as abc
			// fails here and leaves portID at 0. Both reach the handler with portID out of range,
			// so both show the range message.
			portID = Integer.parseInt(text);
			if ((portID < 1) || (portID > 65535)) throw new NumberFormatException();
			// Settings are changed only for a port that passes every check.
			settings.setPort(portID);
			return true;
		}
		catch (ValidationException ve)
		{
			MessageDialogs.showMessage(dialog,ve.getMessage(), title);
			return false;
		}
		catch (NumberFormatException ne)
		{
			message = "Port id must be in range 1-65535";
			if ((portID < 1) || (portID > 65535))
			{
				MessageDialogs.showMessage(dialog,message, title);
				return false;
			}
			return false;
		}
			
	} // end validatePort
	
	
	void loadFields()
	{
		Settings settings = MainFrame.getSettings();
		hostField.setText(settings.getHost());
		portField.setText(String.valueOf(settings.getPort()));
	} // end loadFields
}
