package app.gui;

import app.event.BooleanField;
import app.event.FieldEvent;
import app.event.FieldListener;
import app.event.ObservableField;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

/**
 * A binding between a BooleanField and a JCheckBox.
 *
 * Changes made in the check box are committed to the
 * field by commit(), and changes to the field are
 * shown in the check box by updateField().
 * The check box's enabled state follows the FieldInfo.
 */

public class CheckBoxBinding implements ItemListener, FieldListener, StateListener, ValueBinding {

    JCheckBox c;
    BooleanField f;
    FieldInfo info;

    public CheckBoxBinding(JCheckBox checkbox, BooleanField field, FieldInfo info)
    {
        this.c = checkbox;
        this.f = field;
        this.info = info;
        attach();
    }
    
    public void updateField()
    {
        c.setSelected(f.isEnabled());
    }

    public boolean commit()
    {
        f.setEnabled(c.isSelected());
        return true;
    }

    public void itemStateChanged(ItemEvent e)
    {
        // Every toggle is written to the field straight away.
        commit();
    }

    public void onObjectEvent(FieldEvent e)
    {
        // A field change comes back here and sets the box again; this stops once the value no
        // longer changes.
        updateField();
    }

    private void updateEnabled()
    {
        c.setEnabled(info.isEnabled());
    }

    public void stateChanged(StateChangeEvent e)
    {
        updateEnabled();
    }

    public void attach()
    {
        // The box shows the current value before the listeners are added, so this first update
        // fires no itemStateChanged.
        updateField();
        updateEnabled();
        c.addItemListener(this);
        ((ObservableField)f).addListener(this);
        info.addListener(this);
    }

    public void detach()
    {
        c.removeItemListener(this);
        ((ObservableField)f).removeListener(this);
        info.removeListener(this);
    }

}
