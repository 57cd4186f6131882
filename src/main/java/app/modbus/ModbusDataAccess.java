package app.modbus;

import app.menu.MainFrame;

import data.Data;
import data.Register;

import modbus.protocol.ModbusConstants;
import modbus.protocol.ModbusException;
import modbus.protocol.DataCodec;
import modbus.protocol.Flags;
import modbus.protocol.AddressSpaceSet;

import app.ui.ValidationException;

/**
 * The application specific data model implementation.
 *
 */

public class ModbusDataAccess extends DataCodec
{
    /**
     * Create a DataAccess for sending and receiving messages over a modbus connection.
     * @param preferences Custom settings of the DataAccess.
     * @param spaces The address spaces to manage.
     */

    public ModbusDataAccess(Flags preferences, AddressSpaceSet spaces)
    {
        // The preferences and address spaces are handed to DataCodec unchanged.
        super(preferences, spaces);
    }

    /**
     * Overridden to report whether the data item at the address holds a floating point value.
     * @param reference The modbus address.
     * @throws ModbusException If the address is not supported.
     */

    public boolean isFloatingPoint(int reference) throws ModbusException
    {
        try
        {
            // Every accessor looks the register up by Modbus address. An unknown address raises
            // ValidationException, which becomes ILLEGAL_DATA_ADDRESS.
            Register register = Data.getRegisterByAddress(reference);

            // Only the two floating point types answer true. Type names are matched exactly and
            // case-sensitively, so "Float32" answers false.
            if (register.getType().equals("float32"))
                return true;
            else
            if (register.getType().equals("float64"))
                return true;
            else
                return false;
        }

        catch(ValidationException e)
        {
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_ADDRESS);
        }
    }

    /**
     * Sets an simulated value into the memory map of the application.
     * @param reference The modbus address of the value.
     * @param value The simulated value.
     * @throws ModbusException If the address is not supported.
     */

    public void setLongValue(int reference, long value) throws ModbusException
    {
        try
        {
            Register register = Data.getRegisterByAddress(reference);
            // The value is stored before the table refresh, so the refreshed row shows the new
            // value.
            register.setValue(value);
            // refresh the Value and Updated columns
            MainFrame.getTableModel().updateRow(reference, 2);
            // Column 7 is "Updated" in RegisterTableModel, and column 2 above is "Value". These
            // indices must follow that model's column order.
            MainFrame.getTableModel().updateRow(reference, 7);
            // Any write arriving over Modbus marks the data set as modified.
            Data.setModified(true);
        }

        catch(ValidationException e)
        {
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_ADDRESS);
        }
    }

    /**
     * Sets an simulated value into the memory map of the application.
     * @param reference The modbus address of the value.
     * @param value The simulated value.
     * @throws ModbusException If the address is not supported.
     */

    public void setDoubleValue(int reference, double value) throws ModbusException
    {
        try
        {
            Register register = Data.getRegisterByAddress(reference);
            // Same order as setLongValue: store the value, refresh the Value and Updated columns,
            // then set the modified flag.
            register.setValue(value);
            // refresh the Value and Updated columns
            MainFrame.getTableModel().updateRow(reference, 2);
            MainFrame.getTableModel().updateRow(reference, 7);
            Data.setModified(true);
        }

        catch(ValidationException e)
        {
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_ADDRESS);
        }
    }

    /**
     * Returns the simulated value held in the given memory map location.
     * @param reference The modbus address of the value to return.
     * @throws ModbusException If the address is not supported.
     * @return The simulated value.
     */

    public long getLongValue(int reference) throws ModbusException
    {
        try
        {
            Register register = Data.getRegisterByAddress(reference);
            // The cast truncates toward zero, so a stored 3.9 is read as 3 and -2.7 as -2.
            return (long)register.getValue();
        }

        catch(ValidationException e)
        {
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_ADDRESS);
        }
    }

    /**
     * Returns the simulated value held in the given memory map location.
     * @param reference The modbus address of the value to return.
     * @throws ModbusException If the address is not supported.
     * @return The simulated value.
     */

    public double getDoubleValue(int reference) throws ModbusException
    {
        try
        {
            Register register = Data.getRegisterByAddress(reference);
            // Returned as stored, with no narrowing for the register type.
            return register.getValue();
        }
        catch(ValidationException e)
        {
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_ADDRESS);
        }
    }

    /**
     * Overridden to return the byte length of data values held at different addresses.
     * @param reference The modbus address of the value.
     * @throws ModbusException If the address is not supported.
     * @return The size of the data value held by signals at the address.
     */

    public int getValueSize(int reference) throws ModbusException
    {
        try
        {
            Register register = Data.getRegisterByAddress(reference);
            String type = register.getType();
            // Sizes are in bytes. An int32 at address 100 therefore covers two 16-bit registers,
            // 100 and 101.
            if (type.equals("int16")) return 2;
            if (type.equals("int32")) return 4;
            if (type.equals("float32")) return 4;
            if (type.equals("float64")) return 8;
            // An unlisted type raises an unchecked IllegalArgumentException rather than a
            // ModbusException.
            throw new IllegalArgumentException("Unknown type: " + type);
        }
        catch(ValidationException e)
        {
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_ADDRESS);
        }
    }

    /**
     * Returns the supported addresses of the mock data source.
     * @return The supported addresses of the mock data source.
     */

    public int[] getAddresses()
    {
        // The addresses and the sizes below come from Data, and their entries correspond by index.
        return Data.getAddresses();
    }

    /**
     * Overridden to return the item count of signals held at each location.
     * @return And array of item counts indexed in the same order as the addresses.
     */

    public int[] getValueSizes()
    {
        // Same index order as getAddresses.
        return Data.getSizes();
    }

    /**
     * Overridden to report whether the master may write the address, taken from the register's
     * write flag.
     * @param reference The modbus address of the value.
     * @return True If the address is writable, false otherwise.
     * @throws ModbusException If the address is not known.
     */

    public boolean isWritable(int reference) throws ModbusException
    {
        try
        {
            Register register = Data.getRegisterByAddress(reference);
            return register.isWritable();
        }
        catch(ValidationException e)
        {
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_ADDRESS);
        }
    }
}
