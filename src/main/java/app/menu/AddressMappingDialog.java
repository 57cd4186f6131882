/*
 * Lets the user edit the base address and size of the holding, input, coil and discrete areas,
 * plus a byte-swap flag for coils and discrete inputs, and commits them to the shared settings. OK
 * parses all eight fields through readBase and readSize, which put the results in the int fields.
 * Only when every field passes are the values written to settings and applied through MainFrame.
 * If applying fails, a backup copy is restored. Cancel reloads the fields from settings through
 * loadFields, and setFieldsEnabled locks editing while the application is updating or cycling.
 */
package app.menu;

import data.Register;
import data.Settings;

import app.ui.MessageDialogs;
import app.event.ConsistencyException;

import java.awt.Container;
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

public class AddressMappingDialog extends JDialog
{
//------------------------------------- instance fields ---------------------

	Settings settings;
	Register register = null;
	/**
	 * Kept so the anonymous listeners can pass the dialog as the parent of message boxes, since
	 * inside them this is the listener.
	 */
	AddressMappingDialog dialog = this;
	
	AddressRangePanel holdingRow;
	AddressRangePanel inputRow;
	AddressRangePanel coilRow;
	AddressRangePanel discreteRow;
	JCheckBox swapBytesBox;
	
	JButton okButton;
	
	/**
	 * Scratch values filled by readBase and readSize, picked by their id string. They are copied
	 * into settings only after all eight reads succeed.
	 */
	int holdingBase;
	int holdingSize; 
	int inputBase;
	int inputSize;
	int coilBase;
	int coilSize;
	int discreteBase;
	int discreteSize;
	
//------------------------------------- constructors ---------------------
	
	AddressMappingDialog(JFrame owner)
	{
		super(owner);
		settings = MainFrame.getSettings();
		setTitle(MainFrame.getAppName() + ": " + "Address Mapping Settings");
		Container pane = getContentPane();
		pane.setLayout(new BoxLayout(pane ,BoxLayout.Y_AXIS));
		
		// borders
		Border buttonBorder = BorderFactory.createEmptyBorder(5,5,5,20);
		Border labelBorder = BorderFactory.createEmptyBorder(5,0,5,5);
		Border matteBorder = 
			BorderFactory.createMatteBorder(5, 0,5,5, owner.getBackground());
		
		// panels
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));
		JPanel buttonPanel = new JPanel();
		
		// components
		holdingRow = new AddressRangePanel("Holding Register", owner);
		inputRow = new AddressRangePanel("Input Register", owner);
		coilRow = new AddressRangePanel("Coil", owner);
		discreteRow = new AddressRangePanel("Discrete Input", owner);
		JLabel swapBytesLabel = new JLabel("Swap Bytes (Coil/Discrete):");
		swapBytesBox = new JCheckBox();
		swapBytesLabel.setToolTipText("<html>Swap bytes for Coil/Discrete Inputs" +
			"(checked)<br>don't swap (unchecked)</html>");
		swapBytesLabel.setBorder(labelBorder);
		JPanel swaPanel = new JPanel();
		swaPanel.setLayout(new BoxLayout(swaPanel, BoxLayout.X_AXIS));
		swaPanel.add(swapBytesLabel);
		swaPanel.add(swapBytesBox);
		
		// assemble the components
		mainPanel.add(holdingRow);
		mainPanel.add(inputRow);
		// Discrete is added before coil, so on screen the rows are in a different order from the
		// order they are built in.
		mainPanel.add(discreteRow);
		mainPanel.add(coilRow);
		mainPanel.add(swaPanel);
		swaPanel.setBorder(BorderFactory.createTitledBorder(""));
		
		
		// buttons
		okButton = new JButton("OK");
		JButton cancelButton = new JButton("Cancel");
		JButton helpButton = new JButton("Help");
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(helpButton);
		
		// attach listeners
		
		okButton.addActionListener(new ActionListener()
		{
			String errorTitle = MessageDialogs.getErrorTitle();
			public void actionPerformed(ActionEvent e)
			{
				// Re-fetched on each click so the edit and the backup both work on the settings
				// MainFrame currently holds, not the one seen at construction.
				settings = MainFrame.getSettings();
				Settings backup = new Settings();
				backup = settings.copySettings(backup);
				
				// Cleared so no value from an earlier, aborted click can reach settings.
				holdingSize = holdingBase = inputSize = inputBase = coilSize = coilBase = discreteSize = discreteBase = 0;
				// every base and size must be a valid non-negative integer value
				if (readBase(holdingRow, "holding") == -1) return;
				if (readSize(holdingRow, "holding") == -1) return;
				if (readBase(inputRow, "input") == -1) return;
				if (readSize(inputRow, "input") == -1) return;
				if (readBase(coilRow, "coil") == -1) return;
				if (readSize(coilRow, "coil") == -1) return;
				if (readBase(discreteRow, "discrete") == -1) return;
				if (readSize(discreteRow, "discrete") == -1) return;
				
				// all fields OK, update settings
				settings.setSwapBytes(swapBytesBox.isSelected());
				settings.setHoldingBase(holdingBase);
				settings.setHoldingSize(holdingSize);
				settings.setInputBase(inputBase);
				settings.setInputSize(inputSize);
				settings.setCoilBase(coilBase);
				settings.setCoilSize(coilSize);
				settings.setDiscreteBase(discreteBase);
				settings.setDiscreteSize(discreteSize);
				
				try
				{
					// May reject the combination with a ConsistencyException. In that case the
					// dialog stays open with the user's entries still in the fields.
					MainFrame.applySettings();
					setVisible(false);
				}
				catch (ConsistencyException ce)
				{
					// Undoes the writes above so the application keeps its last consistent
					// configuration.
					settings = backup.copySettings(settings); // restore settings
					MessageDialogs.showMessage(dialog, ce.getMessage(), MessageDialogs.getErrorTitle());
				}
				
			}
		});

		// if Cancel button is pressed, set input fields to current settings
		// and close the window
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Discards any unsaved edits, so the next time the dialog opens it shows the
				// stored values.
				loadFields();
				setVisible(false);
			}
		});
				
		// Help button shows the help page
		helpButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				MainFrame.getHelpDialog().showPage("settings.html#address_mapping");
			}
		});
		
		// pack everything
		pane.add(mainPanel);
		// A Swing component has only one parent, so adding swaPanel here moves it out of
		// mainPanel. It ends up between mainPanel and the buttons.
		pane.add(swaPanel);
		pane.add(buttonPanel);
		
		
		pack();
		setLocationRelativeTo(owner);
	} // end AddressMappingDialog

//------------------------------------- instance methods ---------------------
	
	// reads a base address and verifies integer range
	int readBase(AddressRangePanel row, String id)
	{
		String errorTitle = MessageDialogs.getErrorTitle();
		int count;
		// The id must be holding, input, coil or discrete. Any other id throws
		// IllegalArgumentException, which is not caught here. Returns 0 on success or -1 after
		// showing an error.
		String data = row.getBaseField().getText().trim();
		try
		{
			count = Integer.parseInt(data);
			// parseInt accepts -0 as 0, so the text is checked separately; for example, typing -0
			// gives count 0, passes count < 0, and is then rejected by the string test. Text above
			// Integer.MAX_VALUE, or text that is not a number, fails parseInt and gets the same
			// message.
			if (count < 0 || data.equals("-0")) throw new NumberFormatException();			
			if (id.equals("holding")) holdingBase = count;
			else if (id.equals("input")) inputBase = count;
			else if (id.equals("coil")) coilBase = count;
			else if (id.equals("discrete")) discreteBase = count;
			else throw new IllegalArgumentException();
			return 0;
		}
		catch (NumberFormatException ne)
		{
			MessageDialogs.showMessage(dialog, 
				"Base: value must be a number\n in range 0 - " + 
				Integer.MAX_VALUE, errorTitle);
			return -1;
		}
		
	} // end readBase
	
	// reads a register size and verifies integer range
		int readSize(AddressRangePanel row, String id)
		{
			String errorTitle = MessageDialogs.getErrorTitle();
			int count;
			String data = row.getCountField().getText().trim();
			try
			{
				count = Integer.parseInt(data);
				// The size range is 0 to 65536 inclusive: 65536 is accepted and 65537 is rejected.
				// The -0 check works as in readBase.
				if ((count < 0) || (count > 65536)
					|| data.equals("-0")) {
					throw new NumberFormatException();
				}
				if (id.equals("holding")) holdingSize = count;
				else if (id.equals("input")) inputSize = count;
				else if (id.equals("coil")) coilSize = count;
				else if (id.equals("discrete")) discreteSize = count;
				else throw new IllegalArgumentException();
				return 0;
			}
			catch (NumberFormatException ne)
			{
				MessageDialogs.showMessage(dialog, 
					"Size: value must be a number\n in range 0 - 65536", errorTitle);
				return -1;
			}

		} // end readSize
	
	// sets the enabled status of the text fields.
	void setFieldsEnabled()
	{
		boolean flag = true;
		// Every field and OK are disabled while the application is updating or cycling; Cancel and
		// Help stay usable.
		if (MainFrame.isUpdating() || MainFrame.isCycling()) flag = false;	
		
		holdingRow.getCountField().setEnabled(flag);
		holdingRow.getBaseField().setEnabled(flag);
		inputRow.getCountField().setEnabled(flag);
		inputRow.getBaseField().setEnabled(flag);
		coilRow.getCountField().setEnabled(flag);
		coilRow.getBaseField().setEnabled(flag);
		discreteRow.getCountField().setEnabled(flag);
		discreteRow.getBaseField().setEnabled(flag);
		swapBytesBox.setEnabled(flag);
		okButton.setEnabled(flag);
	} // end setFieldsEnabled
	
	void loadFields()
	{
		// Reads the current settings from MainFrame rather than the settings field, so changes
		// made elsewhere are shown.
		Settings settings = MainFrame.getSettings();
		holdingRow.getBaseField().setText(String.valueOf(settings.getHoldingBase()));
		holdingRow.getCountField().setText(String.valueOf(settings.getHoldingSize()));
		inputRow.getBaseField().setText(String.valueOf(settings.getInputBase()));
		inputRow.getCountField().setText(String.valueOf(settings.getInputSize()));
		coilRow.getBaseField().setText(String.valueOf(settings.getCoilBase()));
		coilRow.getCountField().setText(String.valueOf(settings.getCoilSize()));
		discreteRow.getBaseField().setText(String.valueOf(settings.getDiscreteBase()));
		discreteRow.getCountField().setText(String.valueOf(settings.getDiscreteSize()));
		swapBytesBox.setSelected(settings.isSwapBytes());
	} // end loadFields
	
	public static void main(String[] args)
	{
		
	} // end main
	
	
}
