package app.gui;

import app.event.BooleanField;
import app.event.DataField;
import app.event.DataRecord;
import app.event.FieldEvent;
import app.event.FieldListener;
import app.event.ObservableField;
import app.event.OwnedField;
import app.event.RecordSource;
import app.event.RowEvent;
import app.event.RowListener;
import app.event.SourceListener;
import app.util.ErrorText;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 *  A Swing TableModel for a RecordSource (i.e. this class connects the 
 *  table model part of the MVC design pattern to the RecordSource).
 *  A RecordSource has a number of rows and each row is a DataRecord 
 *  with a number of columns.  The columns are referenced in the source
 *  by tags.
 *  This TableModel displays the columns of the rows as a table, with 
 *  the label name from the FieldInfo extracted 
 *  from the RecordGuiInfo as table column names.  All fields are displayed 
 *  as strings or boolean (in check boxes).  The table model extracts the 
 *  columns to be displayed and column names from the DataRecord of the 
 *  RecordSource.  The FieldInfo can be used to make columns 
 *  read only.
 */

public class ValueTableModel implements 
    TableModel, FieldListener, RowListener, SourceListener {

    private String[] columnNames;
    private String[] tags;
    private FieldInfo[] fieldInfos;
    private RecordSource source;
    private List listeners;

    /**
     * Column order follows the tag order from infos; a null label falls back to the tag itself.
     */
    public ValueTableModel(RecordGuiInfo infos,
                       RecordSource source) {
        tags = infos.getTags();
        this.source = source;
        columnNames = new String[tags.length];
        fieldInfos = new FieldInfo[tags.length];
        for (int i = 0; i < tags.length; i++) {
            fieldInfos[i] = infos.getFieldInfo(tags[i]);
            columnNames[i] = fieldInfos[i].getLabel();
            if (columnNames[i] == null) {
                columnNames[i] = tags[i];
            }
        }
        listeners = new LinkedList();
        // Registers for field changes only when the source is also an ObservableField.
        if (source instanceof ObservableField) {
            ((ObservableField)source).addListener(this);
        }
    }

    /**
     *  Receive notification of a field change from a field of a record and
     *  dispatch this notification to the table listener for a single cell
     *  change.
     */
    public void onObjectEvent(FieldEvent ev) {
        Object src = ev.getSource();
        OwnedField df;
        if ((src instanceof OwnedField)) {
            df = (OwnedField)src;
        }
        else return;
        Object parentObj = df.getOwner();
        DataRecord record;
        if (parentObj instanceof DataRecord) {
            record = (DataRecord)parentObj;
        }
        else return;
        int row = source.indexOfValue(record);
        if (row < 0) return;
        int col = -1;
        for (int i = 0; i < tags.length; i++) {
            // Matching is by identity, so the field must be the very object the record returns for
            // the tag.
            if (record.getValue(tags[i]) == src) {
                col = i;
                break;
            }
        }
        if (col < 0) return;
        fireTableChanged(new TableModelEvent(this, row, row, col,
                TableModelEvent.UPDATE));
    }

    /**
     *  Receive notification of a row to be inserted and dispatch this 
     *  notification to the row listeners. 
     */
    public void rowInserted(RowEvent ev) {
        if (ev.getSource() != source) return;
        int row = ev.getRow();
        fireTableChanged(new TableModelEvent(this, row, row,
                TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
    }

    /**
     *  Receive notification of a row to be deleted and dispatch this 
     *  notification to the row listeners.
     */

    public void rowDeleted(RowEvent ev) {
        if (ev.getSource() != source) return;
        int row = ev.getRow();
        fireTableChanged(new TableModelEvent(this, row, row,
                TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE));
    }

    /**
     *  Receive notification of a row to be changed and dispatch this 
     *  notification to the row listeners.
     */

    public void rowChanged(RowEvent ev) {
        if (ev.getSource() != source) return;
        int row = ev.getRow();
        // The single-row constructor marks every column of that row as updated.
        fireTableChanged(new TableModelEvent(this, row));
    }


    /**
     *  Fire a table changed event to all listeners.
     *
     *  @param ev   TableModelEvent to pass to all listeners
     */
    private void fireTableChanged(TableModelEvent ev) {
        // Listeners are called in the order they were added; a listener added twice is called
        // twice.
        Iterator i = listeners.iterator(); 
        while (i.hasNext()) {
            ((TableModelListener)i.next()).tableChanged(ev);
        }
    }

    /**
     *  Add a TableModel listener to the table model.
     *
     *  @param ml   TableModelListener
     */
    public void addTableModelListener(TableModelListener ml) {
        listeners.add(ml);
    }

    /**
     *  Remove a TableModel listener from the table model.
     *
     *  @param ml   TableModelListener
     */
    public void removeTableModelListener(TableModelListener ml) {
        listeners.remove(ml);
    }

    /**
     *  Get the number of columns.
     *
     *  @return number of columns
     */
    public int getColumnCount() {
        return tags.length;
    }

    /**
     *  Get the name for a column.
     *
     *  @param index    column index
     *  @return column name
     */
    public String getColumnName(int index) {
        return columnNames[index];
    }

    /**
     *  Get the number of rows.
     *
     *  @return number of rows
     */
    public int getRowCount() {
        return source.getSize();
    }

    /**
     *  Get the Java class representing the contents of the column; this 
     *  is either string or boolean.
     *
     *  @param index    column index
     *  @return Java type of column
     */
    public Class getColumnClass(int index) {
        // The column type comes from the FieldInfo, while getValueAt uses the field's type, so
        // both must agree for check boxes to work.
        if (fieldInfos[index] instanceof BooleanSetting) {
            return Boolean.class;
        }
        else {
            return String.class;
        }
    }

    /**
     *  Get the value for a cell; the result is a string for string columns
     *  and a Boolean for boolean columns.
     *
     *  @param rowIndex row index
     *  @param columnIndex  column index
     *  @return value of cell
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Each record in the source must be a DataRecord and hold a field for every tag.
        Object value = ((DataRecord)source.getValueAt(rowIndex))
            .getValue(tags[columnIndex]);
        if (value instanceof BooleanField) {
            return ((BooleanField)value).isEnabled() ? Boolean.TRUE : Boolean.FALSE;
        }
        else {
            // Any non-boolean field is shown as its toString text.
            return value.toString();
        }
    }

    /**
     *  Set the value of a cell.  The value is set according to the corresponding 
     *  DataField or a BooleanField, according to the type of 
     *  the value field.
     *
     *  @param value    value to be set
     *  @param rowIndex row index
     *  @param columnIndex  column index
     */
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        Object fieldObj = ((DataRecord)source.getValueAt(rowIndex))
            .getValue(tags[columnIndex]);
        try {
            if (fieldObj instanceof BooleanField) {
                ((BooleanField)fieldObj).setEnabled(((Boolean)value).booleanValue());
            }
            else {
                ((DataField)fieldObj).onString(value.toString());
            }
        }
        catch (Exception x) {
            Dialogs.showError(null, ErrorText.describe(x), "Illegal value");
        }
    }

    /**
     *  Get whether the contents of the cell in the given row and column
     *  can be edited.
     * 
     *  @param rowIndex row index
     *  @param columnIndex  column index
     *  @return whether the cell can be edited
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Editability depends only on the column's FieldInfo, so the same applies to every row.
        // As in RecordPanel, a field that is not editable is locked, except a choice, whose
        // editable flag only allows free text.
        return fieldInfos[columnIndex].isEnabled()
            && (fieldInfos[columnIndex].isEditable() || fieldInfos[columnIndex] instanceof ChoiceSetting);
    }
}
