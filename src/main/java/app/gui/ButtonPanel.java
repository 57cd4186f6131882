package app.gui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 *  JPanel used to display a number of buttons at the bottom of a dialog.  
 *  The buttons are centered in a flow layout.
 */

public class ButtonPanel extends JPanel {
    public ButtonPanel() {
        setLayout(new FlowLayout(FlowLayout.CENTER));
    }

    /**
     *  Add a button to the panel at the bottom.
     *
     *  @param label    button label
     *  @param tip  button tool tip, or null for none
     *  @param listener listener to add
     *
     *  @return the button
     */
    public JButton addButton(String label, String tip, ActionListener listener) {
        JButton button = new JButton(label);
        if (tip != null) {
            button.setToolTipText(tip);
        }
        button.addActionListener(listener);
        add(button);
        return button;
    }

    /**
     *  Add a Close button to the panel which closes the dialog.
     *
     *  @return the button
     */
    public JButton addCloseButton(final BaseDialog dialog) {
        return addButton("Close", "Close window", new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    dialog.closeDialog();
                }
            } );
    }

    /**
     *  Add a Cancel button to the panel which closes the dialog.
     *
     *  @return the button
     */
    public JButton addCancelButton(final BaseDialog dialog) {
        return addButton("Cancel", "Close window", new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    dialog.closeDialog();
                }
            } );
    }

    /**
     *  Add a help button for the given help action to the button bar of
     *  the dialog.
     *
     *  @param dialog   dialog to attach button to
     *  @param action   help action, or null for none
     */
    public void addHelpButton(final BaseDialog dialog, 
                              final HelpAction action) {
        // With a null action no button is added; otherwise the button goes into the dialog's
        // button bar, not necessarily this panel.
        if (action != null) {
            action.setDialog(dialog);
            dialog.buttonBar.add(new JButton(action));
        }
    }
}
