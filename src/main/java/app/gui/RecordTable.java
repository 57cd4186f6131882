/*
 * Shows rows from a RecordSource in a table built on a ValueTableModel, with one column per tag of
 * a RecordGuiInfo. Each column takes its combo box editor, horizontal alignment and preferred
 * width from that tag's FieldInfo. Selected rows map back to source objects.
 */
package app.gui;

import app.event.RecordSource;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * This class is a slight variant on JTable.  
 */
public class RecordTable extends JTable {

    RecordSource source;

    /**
     * Create a new RecordTable 
     *
     */
    public RecordTable(RecordGuiInfo info, RecordSource source)
    {
        this.source = source;
        ValueTableModel valueTableModel = new ValueTableModel(info, source);
        setModel(valueTableModel);

        String[] tags = info.getTags();

        for (int i = 0; i < tags.length; i++) {
            // Column i is paired with tags[i], so the model's columns must follow tag order.
            TableColumn column = getColumnModel().getColumn(i);
            FieldInfo fi = info.getFieldInfo(tags[i]);

            if (fi instanceof ChoiceSetting) {
                column.setCellEditor(new DefaultCellEditor(new JComboBox(((ChoiceSetting)fi).getChoices())));
            }

            String alignment = fi.getAlignment();
            if (alignment != null) {
                // A column's renderer is null unless one was set, in which case a
                // DefaultTableCellRenderer is installed; any renderer already set must be a JLabel
                // or this cast fails.
                JLabel renderer = (JLabel)column.getCellRenderer();
                if (renderer == null) {
                    renderer = new DefaultTableCellRenderer();
                    column.setCellRenderer((DefaultTableCellRenderer)renderer);
                }
                int justifyInt;
                if (alignment.equals("right")) {
                    justifyInt = SwingConstants.RIGHT;
                } else if (alignment.equals("left")) {
                    justifyInt = SwingConstants.LEFT;
                } else {
                    justifyInt = SwingConstants.CENTER;
                }
                renderer.setHorizontalAlignment(justifyInt);
            }
                
            // A width of 0 keeps the table's default column width.
            int width = fi.getWidth();
            if (width != 0) {
                column.setPreferredWidth(width);
            }
        }

    }

    /**
     * Get an array of the selected objects
     */

    public Object[] getSelectedRecords()
    {
        int[] indices = getSelectedRows();
        Object[] records = new Object[indices.length];
        for (int i = 0; i < indices.length; i++) {
            // Row indices from the table are passed straight to the source as its indices.
            records[i] = source.getValueAt(indices[i]);
        }
        return records;
    }

}
