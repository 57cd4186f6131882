/*
 * Shows the base address and address count of one named range (holding register, input register,
 * coil or discrete input) in a titled panel, prefilled from the shared settings that MainFrame
 * holds. The constructor picks the matching pair of settings from the range name, then lays out a
 * column of labels beside a column of fields. Callers read what the user typed back through the
 * two package-private field getters.
 */
package app.menu;

import data.Settings;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

public class AddressRangePanel extends JPanel {

	JTextField countField;
	JTextField baseField;
	Settings settings;

	/**
	 * rangeType must be one of the four exact, case-sensitive names tested below: "Coil" works,
	 * "coil" throws IllegalArgumentException. parentFrame only supplies the colour of the field
	 * border.
	 */
	public AddressRangePanel(String rangeType, JFrame parentFrame) {

		Border labelBorder = BorderFactory.createEmptyBorder(
				5, 5, 5, 20);
		// Painted in the frame's background colour, this border acts as spacing that blends with
		// the window; it has no left inset, so the fields sit close to their labels.
		MatteBorder textBorder = BorderFactory.createMatteBorder(
				5, 0, 5, 5, parentFrame.getBackground());
		JLabel baseLabel = new JLabel("Base Address:");
		JLabel countLabel = new JLabel("Number of Addresses:");
		baseLabel.setBorder(labelBorder);
		countLabel.setBorder(labelBorder);
		baseLabel.setToolTipText("Base Address of " +
			rangeType +
			" address range");
		countLabel.setToolTipText("Number of Addresses in " +
			rangeType + " address range");

		countField = new JTextField(25);
		baseField = new JTextField(25);
		// Settings come from MainFrame's static field, so a MainFrame must already have been
		// constructed or the getters below fail on null.
		settings = MainFrame.getSettings();

		if (rangeType.equals("Holding Register")) {
			baseField.setText(String.valueOf
				(settings.getHoldingBase()));
			countField.setText(String.valueOf
				(settings.getHoldingSize()));

		} else if (rangeType.equals("Input Register")) {
			baseField.setText(String.valueOf
				(settings.getInputBase()));
			countField.setText(String.valueOf
				(settings.getInputSize()));

		} else if (rangeType.equals("Coil")) {
			baseField.setText(String.valueOf
				(settings.getCoilBase()));
			countField.setText(String.valueOf
				(settings.getCoilSize()));

		} else if (rangeType.equals("Discrete Input")) {
			baseField.setText(String.valueOf
				(settings.getDiscreteBase()));
			countField.setText(String.valueOf
				(settings.getDiscreteSize()));

		} else {
			throw new IllegalArgumentException();
		}

		// The existing field border is wrapped rather than replaced, so the field keeps its normal
		// look inside the outer spacing.
		countField.setBorder(new CompoundBorder(textBorder,
			countField.getBorder()));
		baseField.setBorder(new CompoundBorder(textBorder,
			baseField.getBorder()));

		JPanel labelPanel = new JPanel ();
		JPanel textPanel = new JPanel ();

		labelPanel.setLayout(new BoxLayout(labelPanel,
				BoxLayout.Y_AXIS));
		textPanel.setLayout(new BoxLayout
				(textPanel, BoxLayout.Y_AXIS));

		labelPanel.add(baseLabel);
		labelPanel.add(countLabel);
		// The fields run base then count, like the labels beside them.
		textPanel.add(baseField);
		textPanel.add(countField);

		add(labelPanel);
		add(textPanel);

		setBorder(BorderFactory.createTitledBorder(rangeType));
		
	}

	/**
	 * The getters hand back the live fields, so callers see whatever the user has typed, not the
	 * values loaded at construction.
	 */
	JTextField getCountField() {

		return countField;
	}

	JTextField getBaseField() {

		return baseField;
	}
}
