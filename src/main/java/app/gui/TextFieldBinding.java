package app.gui;

import app.event.ConsistencyException;
import app.event.DataField;
import app.event.FieldEvent;
import app.event.FieldListener;
import app.event.ObservableField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

/**
 *  Delayed binding for a StringField or IntField and a JTextField 
 *  in a GuiElement.  The change in the data field is delayed to certain 
 *  common update points like loss of focus of the changes in the JTextField.
 *  Checking for correctness will take place at the commit of the changes.
 */

public class TextFieldBinding
    implements ActionListener, FocusListener, FieldListener, StateListener,
               ValueBinding {

    JTextField field;
    DataField value;
    String label;

    FieldInfo setting;

    public TextFieldBinding(String label, JTextField field, DataField value,
                       FieldInfo setting) {
        this.label = label;
        this.field = field;
        this.value = value;
        this.setting = setting;
        attach();
    }

    /**
     *  Update the TextField to reflect the value in the data field.
     */

    public void updateField() {
        field.setText(value.toString());
    }

    private void updateEnabled() {
        field.setEnabled(setting.isEnabled());
    }

    /**
     *  Update the data field to reflect the value in the TextField.
     */

    public boolean commit() {
        // Surrounding blanks are dropped before the data field checks the text.
        String text = field.getText().trim();
        try {
            value.onString(text);
            return true;
        }
        catch (ConsistencyException x) {
            // An empty entry that fails the check puts the old value back rather than raising an
            // error.
            if (text.equals("")) {
                // keep the old value in this case
                updateField();
                return true;
            }
            else {
                Dialogs.showError(field,
                    label + ": " + x.getMessage(), "Invalid value");
                return false;
            }
        }
    }

    /**
     *  ActionListener implementation.
     */

    public void actionPerformed(ActionEvent ev) {
        commit();
    }

    /**
     *  FocusListener implementation.
     */

    public void focusGained(FocusEvent ev) {
    }

    public void focusLost(FocusEvent ev) {
        // Temporary focus loss, such as to a menu, does not commit.
        if (ev.isTemporary())
            return;
        // A rejected value pulls the focus back so the user must fix it before moving on.
        if (!commit())
            field.requestFocus();
    }

    /**
     * FieldListener interface
     */

    public void onObjectEvent(FieldEvent ev) {
        updateField();
    }

    /**
     * StateListener interface
     */

    public void stateChanged(StateChangeEvent ev) {
        updateEnabled();
    }

    public void attach() {
        updateField();
        updateEnabled();
        field.addActionListener(this);
        field.addFocusListener(this);
        ((ObservableField)value).addListener(this);
        setting.addListener(this);
    }

    /**
     * Removes every listener that attach added, so the field, value and setting stop calling this
     * binding.
     */
    public void detach() {
        field.removeActionListener(this);
        field.removeFocusListener(this);
        ((ObservableField)value).removeListener(this);
        setting.removeListener(this);
    }
}
