package app.menu;

import data.Settings;

import app.ui.MessageDialogs;
import app.event.ConsistencyException;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/** Dialog to set the values of multi-byte values
 *  including Little Endian and Register ordering for 32/64 bit values
 *  and whether word counts refer to 16-bit words or to 32/64-bit values
 *
 */
class BigValuesDialog extends JDialog
{
	JCheckBox littleEndianBox;
	JCheckBox wordRegistersBox;
	JCheckBox wordCountBox;
	
	JButton closeButton;
	JButton helpButton;
	
	Settings settings;
	String title;
	BigValuesDialog dialog = this;
	
	/**
	 * Each check box applies its setting as soon as it is clicked. There is no OK step, and Close
	 * only hides the dialog.
	 */
	BigValuesDialog(JFrame parent)
	{
		super(parent);
		
		settings = MainFrame.getSettings();
		title = MessageDialogs.getErrorTitle();
		
		// borders
		Border outsideBorder = 
			BorderFactory.createEmptyBorder(20, 30, 20,30);
		
		Border labelBorder =
			BorderFactory.createEmptyBorder(10, 10, 10, 30);
		Border checkBoxBorder =
			BorderFactory.createEmptyBorder(10, 10, 10, 10);
		
		// main panel components
		JLabel littleEndianLabel = new JLabel("Little-endian:        ");
		littleEndianLabel.setToolTipText("<html>Least significant word " +
				"(16-bit) of 32/64 bit values<br> is sent first (checked)" +
				" or last (unchecked) </html>");				
		littleEndianBox = new JCheckBox();
		// The boxes are filled from the settings here, and again by loadFields whenever they need
		// refreshing.
		littleEndianBox.setSelected(settings.isLittleEndian());
		
		JLabel wordRegistersLabel = new JLabel
			("Word Registers (Holding/Input):        ");
		wordRegistersLabel.setToolTipText("<html>Each 16-bits" +
			" of a value has its own address (checked)<br>" +
			"or a single address is used for the whole value (unchecked)</html>");
		wordRegistersBox = new JCheckBox();
		wordRegistersBox.setSelected(settings.isWordRegisters());
		
		JLabel wordCountLabel = new JLabel
			("Word Count (Holding/Input):        ");
		wordCountLabel.setToolTipText("<html>Count in packet is number of " +
			"16-bit words(checked)<br>" + "or values(unchecked)</html>");
		wordCountBox = new JCheckBox();
		wordCountBox.setSelected(settings.isWordCount());
		
		// additional components
		closeButton = new JButton("Close");
		helpButton = new JButton("Help");
		
		// assemble
		// assign borders
		littleEndianLabel.setBorder(labelBorder);
		wordRegistersLabel.setBorder(labelBorder);
		wordCountLabel.setBorder(labelBorder);
		littleEndianBox.setBorder(checkBoxBorder);
		wordRegistersBox.setBorder(checkBoxBorder);
		wordCountBox.setBorder(checkBoxBorder);
		
		Container pane = getContentPane();
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		setTitle(MainFrame.getAppName() + ": " + "32/64-bit Value Settings");

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
		mainPanel.setBorder(outsideBorder);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(outsideBorder);
		
		JPanel labelPanel = new JPanel();
		// One GridLayout is shared by both panels. With three rows each, every label lines up with
		// its check box.
		GridLayout layoutManager = new GridLayout(3,1);
		labelPanel.setLayout(layoutManager);
		JPanel checkBoxPanel = new JPanel();
		checkBoxPanel.setLayout(layoutManager);
		labelPanel.add(littleEndianLabel);
		labelPanel.add(wordRegistersLabel);
		labelPanel.add(wordCountLabel);
		checkBoxPanel.add(littleEndianBox);
		checkBoxPanel.add(wordRegistersBox);
		checkBoxPanel.add(wordCountBox);
		mainPanel.add(labelPanel);
		mainPanel.add(checkBoxPanel);
				
		buttonPanel.add(closeButton);
		buttonPanel.add(helpButton);
		
		// adjust dimensions
		pane.add(mainPanel);
		pane.add(buttonPanel);
		pack();
		
		// attach listeners
		// check box listeners store the setting, apply it
		// and restore the previous settings if they are inconsistent
		
		// little endian box
		littleEndianBox.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e)
			{
				Settings settings = MainFrame.getSettings();
				Settings backup = new Settings();
				// The snapshot is taken before the change, so a rejected value can be rolled back.
				backup = settings.copySettings(backup); 
				// preserve original in case of exception
				
				settings.setLittleEndian(littleEndianBox.isSelected());
				try
				{
					MainFrame.applySettings();
				}
				catch (ConsistencyException ce)
				{
					// Copies the backup into the same object MainFrame holds, so the rollback
					// reaches every user of the settings.
					backup.copySettings(settings); // restore original
					MessageDialogs.showMessage(dialog, ce.getMessage(), title);
					// restore little endian box as it was before
					littleEndianBox.setSelected(MainFrame.getSettings().isLittleEndian());
				}
			} // end actionPerformed
		});
		
		// word registers box
		wordRegistersBox.addActionListener(new ActionListener() 
			{
				public void actionPerformed(ActionEvent e)
				{
					Settings settings = MainFrame.getSettings();
					Settings backup = new Settings();
					backup = settings.copySettings(backup); 
					// preserve original in case of exception
					
					settings.setWordRegisters(wordRegistersBox.isSelected());
					try
					{
						MainFrame.applySettings();
					}
					catch (ConsistencyException ce)
					{
						// Same rollback as the little-endian box.
						backup.copySettings(settings); // restore original
						MessageDialogs.showMessage(dialog, ce.getMessage(), title);
						// restore word registers box as it was before
						wordRegistersBox.setSelected(MainFrame.getSettings().isWordRegisters());
					}
				} // end actionPerformed
			});
		
		// word count box
		wordCountBox.addActionListener(new ActionListener() 
			{
				public void actionPerformed(ActionEvent e)
				{
					Settings settings = MainFrame.getSettings();
					Settings backup = new Settings();
					backup = settings.copySettings(backup); 
					// preserve original in case of exception
					
					settings.setWordCount(wordCountBox.isSelected());
					try
					{
						MainFrame.applySettings();
					}
					catch (ConsistencyException ce)
					{
						// Same rollback as the little-endian box.
						backup.copySettings(settings); // restore original
						MessageDialogs.showMessage(dialog, ce.getMessage(), title);
						// restore word count box as it was before
						wordCountBox.setSelected(MainFrame.getSettings().isWordCount());
					}
				} // end actionPerformed
		});
		
		// close button
		closeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Changes were already applied when the boxes were clicked, so closing only hides
				// the dialog.
				setVisible(false);
			}
		});
		
		// help button
		helpButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e)
			{
				MainFrame.getHelpDialog().showPage("settings.html#big_values");
			}
		});
		
		setLocationRelativeTo(parent);

	} // end BigValuesDialog
	/**
	 * enables and disables all check boxes
	 *
	 */
	void setFieldsEnabled()
	{
		boolean flag = true;
		// While updating or cycling, all three boxes are disabled, so the multi-byte layout cannot
		// change then.
		if (MainFrame.isUpdating() || MainFrame.isCycling()) flag = false;	
		
		littleEndianBox.setEnabled(flag);
		wordRegistersBox.setEnabled(flag);
		wordCountBox.setEnabled(flag);		
	} // end setFieldsEnabled
	/**
	 * 	load fields from configuration
	 *
	 */
	void loadFields()
	{
		Settings settings = MainFrame.getSettings();
		littleEndianBox.setSelected(settings.isLittleEndian());
		wordRegistersBox.setSelected(settings.isWordRegisters());
		wordCountBox.setSelected(settings.isWordCount());
	} // end loadFields
} // end BigValuesDialog
