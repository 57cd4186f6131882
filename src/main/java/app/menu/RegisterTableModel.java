package app.menu;

import data.Data;
import data.Register;

import javax.swing.JFrame;
import javax.swing.table.AbstractTableModel;

import app.ui.MessageDialogs;
import app.ui.RegisterValueParser;
import app.ui.ValidationException;
import app.ui.ConversionException;

import app.event.ConsistencyException;

/**
 * Provides data for the application register table.
 *
 */

public class RegisterTableModel extends AbstractTableModel
{
    JFrame parentFrame;

    /**
     * The column headings displayed to the user.
     */

    protected String columnNames[] = {"Address", "Name", "Value", "Type", "Radix", "Write", "Statement", "Updated"};

    /**
     * Column data types in table.
     */

    protected Class [] columnClasses = { Integer.class   , String.class   ,  String.class  ,   String.class    ,   String.class  ,  Boolean.class  ,  Boolean.class , String.class};

    RegisterTableModel(JFrame frame)
    {
        parentFrame = frame;
    }

    /**
     * Return a count of the columns in the data source
     * @return The number of columns in the data source.
     */

    public int getColumnCount()
    {
        return columnNames.length;
    }

    /**
     * Return a count of the rows (registers) in the data source.
     * @return The number of rows in the data source.
     */

    public int getRowCount()
    {
        return Data.size();
    }

    /**
     * Return the name of a column.
     * @param columnIndex The index of the column being queried.
     * @return The name of the column.
     */

    public String getColumnName(int columnIndex)
    {
        return columnNames[columnIndex];
    }

    /**
     * Return the data type of a column.
     * @param columnIndex The index of the column being queried.
     * @return The data type of the column.
     */

    public Class getColumnClass(int columnIndex)
    {
        return columnClasses[columnIndex];
    }

    /**
     * Returns the data item to display at a given cell in the table.
     * @param rowIndex The index of the row.
     * @param columnIndex The index of the column.
     */

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        Register register;

        // Rows without a register show default values.

        try
        {
            // A row index past the data, or a null entry, yields neutral default values instead of
            // an exception.
            register = Data.getRegister(rowIndex);
        }

        catch (IndexOutOfBoundsException ex)
        {
            return defaultValue(columnIndex);
        }

        if (register == null)
            return defaultValue(columnIndex);

        switch(columnIndex)
        {
            case 0: // Address
                // The address is shown as an Integer to match the Integer class given for column
                // 0.
                return Integer.valueOf(Integer.toString(register.getAddress()));

            case 1: // Name
                return register.getLabel();

            case 2: // Value
                return formatValue(register);

            case 3: // Type
                return register.getType();

            case 4: // Radix
                // The Radix column shows register.getName, and formatValue reads the radix from
                // the same getter.
                return register.getRadix();

            case 5: // Write
                return Boolean.valueOf(register.isWritable());

            case 6: // Statement
                return Boolean.valueOf(new Boolean(register.hasExpression()).toString());

            case 7: // Updated
                return register.getTimestamp();

            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Returns a default value for the given column number.
     * @param column The column number for which displayed value is to be obtained.
     * @return A generic value to be used for the give column.
     */

    Object defaultValue(int column)
    {
        switch (column)
        {
            case 0:
                    // Each default's class matches the declared column class: Integer, String, or
                    // Boolean for the check-box columns.
                    return new Integer(0);

            case 1:
                    return "";

            case 2:
                    return "";

            case 3:
                    return "";

            case 4:
                    return "";

            case 5:
                    return new Boolean(false);

            case 6:
                    return new Boolean(false);

            case 7:
                    return "";
        }

        throw new IllegalArgumentException();
    }

    /**
     * Return the value formatted for display.
     * @param register The register providing the value.
     * @return The value as a string formatted in the preferred radix.
     */

    String formatValue(Register register)
    {
        String radix = register.getRadix();
        String type = register.getType();
        String displayedValue = null;
        displayedValue = "";

        if (type.equals("int16"))
        {
            // The mask keeps the low 16 bits, so -1 shows as "ffff" in hex and as sixteen ones in
            // binary.
            int intValue = (int)register.getValue() & 0xFFFF;

            // The radix text must be exactly "2", "8", "16" or "10"; anything else throws
            // IllegalArgumentException.
            if (radix.equals("2"))
                displayedValue = padToSixteen(Integer.toBinaryString(intValue));
            else
            if (radix.equals("8"))
                displayedValue = Integer.toOctalString(intValue);
            else
            if (radix.equals("16"))
                displayedValue = Integer.toHexString(intValue);
            else
            if (radix.equals("10"))
                displayedValue = Short.toString((short)(int)register.getValue());
            else
                throw new IllegalArgumentException();

            return displayedValue;
        }
        else
        if (type.equals("int32"))
        {
            int intValue = (int)register.getValue();
            long longValue = (long)register.getValue();

            // Long.toBinaryString of a negative value has 64 digits. trimToWidth cuts it to the
            // low 32, so -1 becomes 32 ones.
            if (radix.equals("2"))
                displayedValue = Long.toBinaryString(longValue);
            else
            if (radix.equals("8"))
                displayedValue = Long.toOctalString(longValue);
            else
            if (radix.equals("16"))
                displayedValue = Long.toHexString(longValue);
            else
            if (radix.equals("10"))
                displayedValue = Integer.toString((int)longValue);
            else
                throw new IllegalArgumentException();

            return trimToWidth(displayedValue, radix, longValue);
        }
        else
        if (type.equals("float32") || type.equals("float64"))
        {
            // Both float types are shown in decimal, and the radix is ignored.
            displayedValue = Double.toString(register.getValue());
            return displayedValue;
        }
        else
            throw new IllegalArgumentException();
    }

    /**
     * Pad a binary representation of a 16bit value to 16 characters.
     * @param value The string to be padded to 16 bits.
     * @return The string padded to 16 characters.
     */

    private String padToSixteen(String value)
    {
        int binOffset = 16;

        // Strings already 16 characters or longer are returned unchanged.
        if (value.length() < binOffset)
        {
            String prefix = "";
            int difference = binOffset - value.length();

            for (int j = 0; j < difference; j++)
                prefix += '0';

            value = prefix + value;
        }

        return value;
    }

    /*
     * A formatted numeric value is fitted to the width of a 32 bit value according
     * to the display radix. Note (JDK API) that casting "longvalue" to "int" will
     * give us the 32 lowest order bits only.
     *
     * @param value The formatted number.
     * @param radix The character representation of the preferred radix.
     * @param longvalue The number that was formatted.
     * @return A string representation of the 32 bit integer in the correct radix.
     */

    private String trimToWidth(String value, String radix, long longvalue)
    {
        String tmpStr = "";
        String retStr = value;

        if (radix.equals("2"))
        {
            int binOffset = 32;		// binary ints are 32 bits wide.
            int length = value.length();

            // Longer strings keep only their last 32 digits, which are the low-order bits.
            if (length > binOffset)
                value = value.substring(length - binOffset);
            else
            if (length < binOffset)
            {
                int difference = binOffset - length;
                String prefix = "";

                for (int j = 0; j < difference; j++)
                    prefix += '0';

                value = prefix + value;
            }
        }
        else
        if (radix.equals("10"))
        {
            int maxLength = 32;

            if (value.length() > maxLength)
                value = value.substring(value.length() - maxLength);
        }
        else
        if (radix.equals("8"))
            value = Integer.toOctalString((int)longvalue);
        else
        if (radix.equals("16"))
        {
            // Hex is cut to the last 8 digits, so "ffffffffffffffff" becomes "ffffffff".
            int hexWidth = 8;

            if (value.length() > hexWidth)
                value = value.substring(value.length() - hexWidth);
        }
        else
            throw new IllegalArgumentException();

        return value;
    }

    /**
     * Returns true if the given cell is editable.
     * @param rowIndex The index of the row being queried.
     * @param columnIndex The index of the column being queried.
     * @return True if the table cell can be edited.
     */

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        // Every column except Address and Updated can be edited.

        if (columnIndex == 0 || columnIndex == 7)
            return false;
        // The Value, Name, Type, Radix, Write and Statement columns are editable.
        return true;
    }

    /**
     * Sets the value displayed at a given cell in the table.
     * @param value The data item to display at a given cell in the table.
     * @param rowIndex The index of the row.
     * @param columnIndex The index of the column.
     */

    public void setValueAt(Object value, int rowIndex, int columnIndex)
    {
        Register register;

        // Rows without a register are ignored.

        try
        {
            register = Data.getRegister(rowIndex);
        }

        catch (IndexOutOfBoundsException ex)
        {
            return;
        }

        if (register == null)
            return;

        switch(columnIndex)
        {
            case 2: // Value
                setNumericValue(register, value, rowIndex);
                break;

            case 1: // Name
                // An unchanged name is skipped, so re-entering the same text does not mark the
                // data as modified.
                if (register.getLabel().equals(value.toString())) // no change - skip without setting modified flag.
                    break;

                register.setLabel(value.toString());
                Data.setModified(true);
                break;

            case 3: // Type
                setDataType(rowIndex, register, value);
                break;

            case 4: // Radix
                if (register.getRadix().equals(value.toString())) // no change - skip without setting modified flag.
                    break;

                register.setRadix(value.toString());
                // The value is shown in the radix, so its cell has to be redrawn as well.
                fireTableCellUpdated(rowIndex, 2); // radix change affects the value display
                Data.setModified(true);
                break;

            case 5: // Write
                // The incoming value is ignored and the flag is simply inverted on each edit.
                register.setWritable(!register.isWritable());
                Data.setModified(true);
                break;

            case 6: // Statement
                if (!register.hasExpression() && !(Boolean)value)
                    ;
                break;

            default:
                throw new IllegalArgumentException();
        }

        // The edited cell is redrawn for every handled column, including after the early skips.
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    /**
     * Set the data type for a given register.
     * @param rowIndex The index of the row for which the data type is to be set.
     * @param register The register to be updated.
     * @param value The new data type for the register.
     */

    private void setDataType(int rowIndex, Register register, Object value)
    {
        if (!register.getType().equals(value.toString()))
        {
            try
            {
                // If the current value does not fit the new type, a ConversionException is thrown.
                // It is caught at the end and the type is left unchanged.
                RegisterValueParser.validateRange(parentFrame, register, value.toString());

                // narrow the value when switching from float64 to float32
                if (value.toString().equals("float32") && register.getType().equals("float64"))
                    register.setValue((float)register.getValue());

                String oldType = register.getType(); // saved for restoration should error occur.
                register.setType(value.toString());

                // Check that the register with its new size does not overlap others;
                // warn and restore the original type if it does.

                try
                {
                    int address = register.getAddress();
                    int size = register.sizeOfType(register.getType());
                    // The overlap check uses the new type's size at the same address. On failure
                    // the old type is restored and the modified flag is not set.
                    MainFrame.getDataModel().checkOverlapsAndSizes(address, size);
                }
                catch (ConsistencyException ex)
                {
                    MessageDialogs.showMessage(parentFrame, ex.getMessage(), MessageDialogs.getErrorTitle());
                    register.setType(oldType);
                    return;
                }
                fireTableCellUpdated(rowIndex, 2);
                Data.setModified(true);
            }
            catch (ConversionException e){}
        }
    }

    /**
     * Set the numeric value of a table cell.
     * @param register The register associated with the table cell.
     * @param value A simulated numeric value for the cell.
     * @param rowIndex The index of the row in the table.
     */

    private void setNumericValue(Register register, Object value, int rowIndex)
    {
        String errorTitle = MessageDialogs.getErrorTitle();
        double number;

        try
        {
            // Empty text is reported as missing rather than passed to the parser.
            if (value.toString().equals(""))
                throw new ValidationException("Value: value missing");

            number = RegisterValueParser.parseValue(parentFrame, register, value.toString());
            // An equal value is not stored again, but the Updated cell refresh and the modified
            // flag still happen.
            if (register.getValue() != number)
                register.setValue(number);
            fireTableCellUpdated(rowIndex, 7);
            Data.setModified(true);
        }
        catch (ConversionException e){}
        catch (ValidationException e)
        {
            MessageDialogs.showMessage(parentFrame, e.getMessage(), errorTitle);
        }
    }

    /**
     * Fires a cell update for the row holding the register with the given address.
     */

    public synchronized void updateRow(int register, int column) throws ValidationException
    {
        int rowIndex = -1;
        try
        {
            // An unknown address propagates as ValidationException, which ModbusDataAccess turns
            // into ModbusException(2).
            rowIndex = Data.indexOfAddress(register);
        }
        catch (ValidationException ex)
        {
            throw ex;
        }

        fireTableCellUpdated(rowIndex, column);
    }

    /**
     * Updates the display table by firing a full table refresh.
     */

    public synchronized void refreshAll(boolean isNew, int oldSize, int newSize)
    {
        if (isNew)
        {
            // Both branches trigger a full refresh, and the sizes passed in are not used.
            fireTableDataChanged(); // indicate an entire table update
        }
        else
        {
            fireTableDataChanged();
        }
    }
}
