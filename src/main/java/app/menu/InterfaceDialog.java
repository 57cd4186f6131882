/*
 * A dialog for choosing the link to the master, socket or serial, and the Modbus packet framing.
 * Each combo box writes its choice into the main frame's Settings as soon as the selection
 * changes, with no Apply step. loadFields copies Settings into the boxes, and refreshControls
 * locks them while the frame is updating. refreshDisplay runs both after settings are loaded.
 */
package app.menu;

import data.Settings;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Dialog choosing the interface to the master (socket or serial) and the packet type; each choice
 * is written into Settings at once.
 */
class InterfaceDialog extends JDialog
{
	/**
	 * The items must match the strings Settings stores, because setSelectedItem ignores a value
	 * that is not in the list.
	 */
	JComboBox interfaceBox;
	JComboBox packetBox;
	
	JButton closeButton;
	JButton helpButton;
	
	InterfaceDialog dialog = this;
	
	InterfaceDialog(JFrame owner)
	{
		super(owner);
		
		Border labelBorder = 
			BorderFactory.createEmptyBorder(10, 30, 10, 10);
		Border boxBorder =
			BorderFactory.createEmptyBorder(10, 10, 10, 20);
		
		JLabel interfaceLabel = new JLabel("Interface:");
		interfaceLabel.setToolTipText("Socket (TCP/IP) or serial line to the master");
		String[] interfaces = {"Socket", "Serial"};
		interfaceBox = new JComboBox(interfaces);
		
		JLabel packetLabel = new JLabel("Packet Type:");
		packetLabel.setToolTipText("Framing of the Modbus packets");
		String[] packets = {"TCP", "RTU", "ASCII"};
		packetBox = new JComboBox(packets);
		
		closeButton = new JButton("Close");
		helpButton = new JButton("Help");
		
		interfaceLabel.setBorder(labelBorder);
		packetLabel.setBorder(labelBorder);
		interfaceBox.setBorder(boxBorder);
		packetBox.setBorder(boxBorder);
		
		Container pane = getContentPane();
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		setTitle(MainFrame.getAppName() + ": " + "Interface to Master");
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
		JPanel buttonPanel = new JPanel();
		
		JPanel labelPanel = new JPanel();
		// One GridLayout instance serves both panels; it holds only the row and column counts, so
		// each panel gets two rows.
		GridLayout layoutManager = new GridLayout(2,1);
		labelPanel.setLayout(layoutManager);
		JPanel boxPanel = new JPanel();
		boxPanel.setLayout(layoutManager);
		labelPanel.add(interfaceLabel);
		labelPanel.add(packetLabel);
		boxPanel.add(interfaceBox);
		boxPanel.add(packetBox);
		mainPanel.add(labelPanel);
		mainPanel.add(boxPanel);
		
		buttonPanel.add(closeButton);
		buttonPanel.add(helpButton);
		
		pane.add(mainPanel);
		pane.add(buttonPanel);
		// The boxes are filled before their listeners are attached at construction, so this first
		// load does not write back into Settings.
		loadFields();
		pack();
		
		interfaceBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// This fires on every selection change, including the ones made later by
				// loadFields, which write the loaded value straight back.
				MainFrame.getSettings().setInterfaceType((String)interfaceBox.getSelectedItem());
			}
		});
		
		packetBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Stores the framing text as shown, "TCP", "RTU" or "ASCII".
				MainFrame.getSettings().setProtocol((String)packetBox.getSelectedItem());
			}
		});
		
		closeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Hiding keeps the dialog, and reopening it shows the current selections.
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
	} // end constructor InterfaceDialog
	
	/**
	 * Shows the current settings.
	 */
	void loadFields()
	{
		Settings settings = MainFrame.getSettings();
		// If the stored text is not one of the items, the box keeps its previous selection.
		interfaceBox.setSelectedItem(settings.getInterfaceType());
		packetBox.setSelectedItem(settings.getProtocol());
	} // end loadFields
	
	/**
	 * Nothing can change while connected; the serial interface can be chosen only when the
	 * serial settings exist.
	 */
	void refreshControls()
	{
		boolean free = ! MainFrame.isUpdating();
		// Choosing the interface also needs the serial settings dialog to exist, while the packet
		// type only needs the frame not to be updating.
		interfaceBox.setEnabled(free && MainFrame.getSerialSettingsDialog() != null);
		packetBox.setEnabled(free);
	} // end refreshControls
	
	/**
	 * Locks the choices while connected and frees them after.
	 */
	void reset()
	{
		// The only step is to re-evaluate the locks from the frame's current state.
		refreshControls();
	} // end reset
	
	/**
	 * Shows the settings after they were loaded from a file.
	 */
	void refreshDisplay()
	{
		// The boxes are reloaded before the locks are set. Loading fires the listeners, which
		// store the same values again.
		loadFields();
		refreshControls();
	} // end refreshDisplay
}
