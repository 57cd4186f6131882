package app.gui;

import app.event.ConsistencyException;
import app.event.DataField;
import app.event.FieldEvent;
import app.event.FieldListener;
import app.event.IndexedField;
import app.event.ObservableField;
import app.util.ErrorText;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 *  Connection class for DataField with JComboBox.  An IntField
 *  and/or StringField can be connected with a JComboBox presenting
 *  String objects as options (always StringField) or IntObjects
 *  where the index is stored as the number in the IntField.
 *  Control can be exerted over the 
 *  availability of an element using external knowledge about the state 
 *  of the connected objects using a ChoiceSetting.
 */

public class ComboBoxBinding implements
    ActionListener, FieldListener, StateListener, ValueBinding {

    JComboBox comboBox;
    DataField value;
    String label;

    ChoiceSetting setting;

    public ComboBoxBinding(String label, JComboBox comboBox,
            DataField value, ChoiceSetting setting) {
        this.label = label;
        this.comboBox = comboBox;
        this.value = value;
        this.setting = setting;
        attach();
    }

    /**
     *  Update the ComboBox to reflect the value in the data field.
     */

    public void updateField() {
        // Index mode is used only for an IndexedField in a non-editable setting; otherwise the
        // combo box is matched by text.
        if (value instanceof IndexedField
                && !setting.isEditable()) {
            comboBox.setSelectedIndex(((IndexedField)value).getIndex());
        } 
        else {
            comboBox.setSelectedItem(value.toString());
        }
    }

    /**
     *  Update the data field to reflect the value in the ComboBox.
     */

    public boolean commit() {
        // This test reads the combo box's own editable flag, while updateField reads the
        // setting's, so the two should match.
        if (! comboBox.isEditable() 
                && value instanceof IndexedField) {
            int index = comboBox.getSelectedIndex();
            ((IndexedField)value).setIndex(index);
        }
        else {
            String s;
            if (comboBox.isEditable()) {
                // An editable box commits the typed editor text, even if it has not been selected.
                s = (String)comboBox.getEditor().getItem();
            }
            else {
                s = (String)comboBox.getSelectedItem();
            }
            try {
                value.onString(s);
            }
            catch (ConsistencyException x) {
                Dialogs.showError(comboBox, label + ": " + ErrorText.describe(x),
                    "Invalid value");
                return false;
            }
        }
        return true;
    }

    /**
     *  ActionListener implementation
     */

    public void actionPerformed(ActionEvent ev) {
        commit();
    }

    /**
     *  FieldListener implementation
     */

    public void onObjectEvent(FieldEvent ev) {
        updateField();
    }
    private void updateEnabled() {
        comboBox.setEnabled(setting.isEnabled());
    }

    /**
     *  StateListener implementation
     */

    public void stateChanged(StateChangeEvent ev) {
       updateEnabled();
    }

    public void attach() {
        updateField();
        updateEnabled();
        comboBox.addActionListener(this);
        ((ObservableField)value).addListener(this);
        setting.addListener(this);
    }

    public void detach() {
        comboBox.removeActionListener(this);
        ((ObservableField)value).removeListener(this);
        setting.removeListener(this);
    }
}
