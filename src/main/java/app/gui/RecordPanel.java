/*
 * Builds a form from a DataRecord and its RecordGuiInfo, one row per tag. Nested records become
 * nested panels spanning both columns, and boolean fields become check boxes. Fields whose
 * FieldInfo is a ChoiceSetting become combo boxes, and any other field becomes a text field. Each
 * non-record row gets a ValueBinding; refresh, checkInput and commit walk the rows in tag order
 * and recurse into nested panels.
 */
package app.gui;

import app.event.BooleanField;
import app.event.DataField;
import app.event.DataRecord;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * This class is a RecordPanel.  It is used to dynamically display
 * a Record, recursively.
 */

public class RecordPanel extends FormPanel {

    private DataRecord record;

    /**
     * Parallel arrays indexed like tags; bindings[i] stays null for nested-record rows.
     */
    private JComponent[] components;
    private String[] tags;
    private String[] labels;
    private Object[] values;
    private ValueBinding[] bindings;

    private RecordGuiInfo info;

    public RecordPanel(DataRecord r, RecordGuiInfo info)
    {
        this.record = r;
        this.info = info;

        tags = info.getTags();

        String title = info.getTitle();
        if (title == null) {
            setBorder(BorderFactory.createEtchedBorder());
        } else {
            setBorder(BorderFactory.createTitledBorder(title));
        }

        labels = new String[tags.length];
        components = new JComponent[tags.length];
        values = new Object[tags.length];
        bindings = new ValueBinding[tags.length];
        for (int i = 0; i < tags.length; i++) {
            // Get the field's value
            values[i] = r.getValue(tags[i]);
            // Every tag needs a FieldInfo in info, since fi is used without a null check; for a
            // nested record it must be a RecordGuiInfo to pass the cast below.
            FieldInfo fi = info.getFieldInfo(tags[i]);
            bindings[i] = null;
            labels[i] = null;

            // determine its label and tooltip
            String tooltip = fi.getTooltip();
            labels[i] = fi.getLabel();
            // A null label falls back to the tag itself.
            if (labels[i] == null) labels[i] = tags[i];

            if (values[i] instanceof DataRecord) {
                // It's a record - recurse!
                components[i] = new RecordPanel((DataRecord)values[i], (RecordGuiInfo)fi);
                addFullRow(components[i], tooltip);
            } else if (values[i] instanceof DataField) {
                // It is a field - try to determine what kind
                // and add it to the panel
                if (values[i] instanceof BooleanField) {
                    JCheckBox c = addCheckBox(labels[i], tooltip);
                    components[i] = c;

                    if (!fi.isEditable()) c.setEnabled(false);
                    bindings[i] = new CheckBoxBinding(c, (BooleanField)values[i], fi);
                } else if (fi instanceof ChoiceSetting) {
                    ChoiceSetting sfi = (ChoiceSetting)fi;
                    JComboBox c = addComboBox(labels[i], sfi.getChoices(), tooltip);
                    // The combo box accepts free text only when the ChoiceSetting is editable;
                    // otherwise only the listed choices can be picked.
                    if (sfi.isEditable()) c.setEditable(true);
                    components[i] = c;
                    bindings[i] = new ComboBoxBinding(labels[i], (JComboBox)components[i], (DataField)values[i], sfi);
                } else {
                    JTextField c = addTextField(labels[i], tooltip);
                    components[i] = c;
                    bindings[i] = new TextFieldBinding(labels[i], c, (DataField)values[i], fi);
                    if (!fi.isEditable()) c.setEditable(false);
                }
            } else {
                // A value that is neither a record nor a field makes the whole panel fail to
                // build.
                throw new IllegalArgumentException("Don't know how to build DataPanel for this type");
            }
        }
    }

    /**
     * Pushes each field's current value back into its component, recursing into nested panels.
     */
    public void refresh()
    {
        for (int i = 0; i < tags.length; i++) {
            JComponent c = components[i];
            if (c instanceof RecordPanel) {
                ((RecordPanel)c).refresh();
            } else {
                ValueBinding b = bindings[i];
                if (b != null) b.updateField();
            }
        }
    }

    /**
     * Commits each binding in order and stops at the first one that reports failure, including
     * inside nested panels, so later fields are left uncommitted.
     */
    public boolean checkInput()
    {
        for (int i = 0; i < tags.length; i++) {
            JComponent c = components[i];
            if (c instanceof RecordPanel) {
                if (!((RecordPanel)c).checkInput()) return false;
            } else {
                ValueBinding b = bindings[i];
                if (b != null) if (!b.commit()) return false;
            }
        }
        return true;
    }

    /**
     * Detaches every binding, recursively, so components stop listening to their fields and
     * FieldInfos; RecordDialog runs this from dispose.
     */
    public void commit()
    {
        for (int i = 0; i < tags.length; i++) {
            if (bindings[i] != null) bindings[i].detach();
            if (components[i] instanceof RecordPanel) ((RecordPanel)components[i]).commit();
        }
    }

}
