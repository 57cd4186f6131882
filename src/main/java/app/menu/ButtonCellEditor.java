/*
 * Lets a JTable cell holding a Boolean be edited with one button click. When the table asks for
 * the editor component, the button's label is set from the cell value and that value is
 * remembered; a click stops editing, and the table reads back the remembered value. setValue lets
 * other code replace that value before editing stops.
 */
package app.menu;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;

/**
A table cell editor that edits a Boolean value via a button
in the cell.
*/

public class ButtonCellEditor
  extends DefaultCellEditor
{
    Boolean value;

    public ButtonCellEditor (final JButton button)
    {
        // DefaultCellEditor has no JButton constructor, so it is built around a throwaway check
        // box and editorComponent is then replaced with the button.
        super (new JCheckBox());      // Superclass expects an editor component
        editorComponent = button;     // Substitute our button
        // A single click starts editing, so one click both opens the editor and presses the
        // button.
        setClickCountToStart (1);

        // Handle click
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed (ActionEvent e)
            {
                fireEditingStopped();
            }
        });
    }

    protected void fireEditingStopped()
    {
        super.fireEditingStopped();
    }

    public Object getCellEditorValue()
    {
        return value;
    }

    public
    Component getTableCellEditorComponent
      (
        JTable table,
        Object object,
        boolean isSelected,
        int row,
        int column
      )
    {
        ((JButton)editorComponent).setText (object.toString());
        // The cast requires the cell value to be a Boolean; the button text is that value's
        // toString, e.g. "true".
        value = (Boolean)object;
        return editorComponent;
    }

    public void setValue (Boolean enabled)
    {
        this.value = enabled;
    }
}
