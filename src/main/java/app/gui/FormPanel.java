package app.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * This class is a panel for displaying fields of information.
 * It always has two columns: labels and fields.
 */

public class FormPanel extends JPanel {

    /**
     * One shared constraints object for all rows; gridy advances by one row after each add, so the
     * order of calls is the order of rows.
     */
    private GridBagConstraints c;

    /**
     * Create a new empty form.
     */
    public FormPanel()
    {
        setLayout(new GridBagLayout());
        c = new GridBagConstraints();
        c.gridx=0;
        c.gridy=0;
        c.gridwidth=1;
        c.gridheight=1;
        // The 5-pixel insets and west anchor apply to every cell.
        c.insets = new Insets(5, 5, 5, 5);
        c.anchor = GridBagConstraints.WEST;
    }
        
    /**
     * Add a row to the form.
     * 
     * @param c the component
     * @param label a label for the component
     * @param tooltip a tooltip for the component, null if none
     */

    public void addRow(JComponent c, String label, String tooltip)
    {
        // The component goes in column 1 using the fill set by the caller; the label then goes in
        // column 0 with fill cleared.
        this.c.gridx = 1;
        this.c.gridwidth = 1;
        if (tooltip != null) c.setToolTipText(tooltip);
        add(c, this.c);
        // A colon is appended to the label, so "Name" shows as "Name:".
        JLabel l = new JLabel(label + ":", SwingConstants.LEFT);
        if (tooltip != null) l.setToolTipText(tooltip);
        this.c.gridx = 0;
        this.c.fill = GridBagConstraints.NONE;
        add(l, this.c);
        // Must come after both cells are added, so the label and the component share one row.
        this.c.gridy++;
    }

    /**
     * Add a row with a single text field.
     * 
     * @param label a label for the field
     * @param tooltip a tooltip for the field, null if none
     * @return a reference to the field
     */

    public JTextField addTextField(String label, String tooltip)
    {
        JTextField c = new JTextField(20);
        // The fill is set before addRow because addRow reads it for the component cell.
        this.c.fill = GridBagConstraints.HORIZONTAL;
        addRow(c, label, tooltip);
        return c;
    }

    /**
     * Add a row with a single check box.
     * 
     * @param label a label for the box
     * @param tooltip a tooltip for the box, null if none
     * @return a reference to the box
     */

    public JCheckBox addCheckBox(String label, String tooltip)
    {
        JCheckBox c = new JCheckBox();
        this.c.fill = GridBagConstraints.NONE;
        addRow(c, label, tooltip);
        return c;
    }

    /**
     * Add a row with a combo box.
     * 
     * @param label a label for the box
     * @param choices the choices to appear in the box
     * @param tooltip a tooltip for the box, null if none
     * @return a reference to the field
     */

    public JComboBox addComboBox(String label, String[] choices, String tooltip)
    {
        JComboBox c = new JComboBox(choices);
        this.c.fill = GridBagConstraints.NONE;
        addRow(c, label, tooltip);
        return c;
    }

    /**
     * Add a component which spans both the label and field columns.
     */

    public void addFullRow(JComponent c, String tooltip)
    {
        // This leaves gridwidth at 2, but addRow resets it to 1, so a later row still gets two
        // columns.
        this.c.gridwidth=2;
        this.c.fill = GridBagConstraints.HORIZONTAL;
        this.c.gridx=0;
        add(c, this.c);
        if (tooltip != null) c.setToolTipText(tooltip);
        this.c.gridy++;
    }


}
