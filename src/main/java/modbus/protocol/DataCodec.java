/*
 * Converts between stored values and Modbus register bytes, and checks a value store's layout
 * against its address spaces. Subclasses supply the store through getValueSize, getAddresses,
 * getValueSizes and the get and set value methods. The Flags on_wire set three things: whether
 * counts are in registers or values (word count), whether addresses step by register width or by
 * one (word registers), and whether 16-bit word order is reversed (little endian). toBytes and
 * fromBytes walk consecutive values, encoding or decoding each one as a long or a double. The
 * check methods read the parallel address and size arrays and throw ConsistencyException at the
 * first conflict.
 */
package modbus.protocol;

import app.util.ByteUtils;
import app.util.ErrorText;
import java.util.LinkedList;
import java.util.List;
import app.event.ConsistencyException;

// Maps values to Modbus addresses and converts them to and from wire bytes.
public abstract class DataCodec
{
    /**
     * Read on each call, so a later setFlags changes how the counts, steps and encodings that
     * follow behave.
     */
    private Flags on_wire;
    /**
     * Used by the mapping helpers, countFittingValues and validateAll. checkStore uses its
     * argument instead.
     */
    private AddressSpaceSet address_spaces;

    public DataCodec (Flags on_wire)
    {
        // Passing null makes the other constructor create a default AddressSpaceSet.
        this(on_wire, null);
    }

    /**
     * Null arguments are replaced by fresh default objects, so on_wire and address_spaces are never
     * null after construction.
     */
    public DataCodec (Flags on_wire, AddressSpaceSet address_spaces)
    {
        if (on_wire == null)
            on_wire = new Flags();
        if (address_spaces == null)
            address_spaces = new AddressSpaceSet();
        this.on_wire = on_wire;
        this.address_spaces = address_spaces;
    }

    public boolean isFloatingPoint (int address) throws ModbusException
    {
        // With false here, toBytes and fromBytes take the long path unless a subclass overrides
        // this method.
        return false;
    }

    public void setLongValue (int index, long value) throws ModbusException
    {
        // Routed through setDoubleValue, so a subclass that overrides only setDoubleValue handles
        // both. If neither is overridden, the call ends in the IllegalStateException below.
        setDoubleValue(index, value);
    }

    public void setDoubleValue (int index, double value) throws ModbusException
    {
        throw new IllegalStateException("Method setValue not implemented");
    }

    public long getLongValue (int index) throws ModbusException
    {
        // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
        return (long)getDoubleValue(index);
    }

    public double getDoubleValue (int index) throws ModbusException
    {
        throw new IllegalStateException("Method getDoubleValue not implemented");
    }

    /**
     * Size in bytes of the value at index. The register width used throughout is (size + 1) / 2.
     */
    public abstract int getValueSize (int index) throws ModbusException;

    /**
     * Parallel to getValueSizes: the layout checks treat element j of both arrays as one value.
     */
    public int[] getAddresses ()
    {
        throw new IllegalStateException("Method getAddresses not implemented");
    }

    public int[] getValueSizes ()
    {
        throw new IllegalStateException("Method getValueSizes not implemented");
    }

    public boolean isWritable (int index) throws ModbusException
    {
        return true;
    }

    /**
     * Each value takes (size + 1) / 2 registers, so a 1-byte value takes 1 and an 8-byte value
     * takes 4. With word count off every value counts as one register.
     */
    public int getRegisterCount (int index, int how_many) throws ModbusException
    {
        int num_registers = 0;
        int register_size;
        // Example with word count and word registers on: values of 4 and 2 bytes from index 10
        // give 2 + 1 = 3 registers, and the second value is read at 12.
        while (how_many > 0) {
            register_size = (getValueSize(index) + 1) / 2;
            if (on_wire.isWordCount())
                num_registers += register_size;
            else
                num_registers++;
            // With word registers on, consecutive values sit one value's register width apart; with it
            // off they sit at consecutive indexes.
            if (on_wire.isWordRegisters())
                index += register_size;
            else
                index++;
            how_many--;
        }
        return num_registers;
    }

    /**
     * Inverse of getRegisterCount. With word count off a register and a value are the same unit, so the
     * count is returned unchanged.
     */
    public int countValues (int address, int num_registers) throws ModbusException
    {
        if (!on_wire.isWordCount())
            return num_registers;
        int how_many = 0;
        int register_size;
        // Each value's width is subtracted until the count is used up. 3 registers over values of
        // 4 and 2 bytes leave 1, then 0, giving 2 values. A count of zero or less returns 0.
        while (num_registers > 0) {
            register_size = (getValueSize(address) + 1) / 2;
            num_registers -= register_size;
            if (on_wire.isWordRegisters())
                address += register_size;
            else
                address++;
            how_many++;
        }
        // A count of 3 over two 4-byte values leaves 1, then -1. A negative remainder means the
        // count ends partway through a value.
        if (num_registers != 0)
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Invalid count - ends in middle of value");
        else
            return how_many;
    }

    /**
     * Size 4 narrows the double to float first, so any precision beyond float is lost. Only sizes
     * 4 and 8 are accepted.
     */
    public void encodeDouble (int value_size, double value, byte[] buffer, int offset)
        throws ModbusException
    {
        try {
            switch (value_size) {
            case 4:
                ByteUtils.write((float)value, buffer, offset);
                break;
            case 8:
                ByteUtils.write(value, buffer, offset);
                break;
            default:
                throw new IllegalStateException("Bad size: " + value_size);
            }
            // Word reversal runs on the bytes just written. Bytes within each 16-bit word keep
            // their order.
            if (on_wire.isLittleEndian())
                swapWords(buffer, offset, value_size);
        } catch (ArrayIndexOutOfBoundsException ex) {
            // An index past the end of the buffer, from writing or from swapping, is reported as a
            // Modbus ILLEGAL_DATA_VALUE error.
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Message would be too long");
        }
    }

    /**
     * The casts keep only the low bytes, so 300 encoded in 1 byte is stored as 44.
     */
    public void encodeLong (int value_size, long value, byte[] buffer, int offset)
        throws ModbusException
    {
        try {
            switch (value_size) {
            case 1:
                buffer[offset] = (byte)value;
                break;
            case 2:
                ByteUtils.write((short)value, buffer, offset);
                break;
            case 4:
                ByteUtils.write((int)value, buffer, offset);
                break;
            case 8:
                ByteUtils.write(value, buffer, offset);
                break;
            default:
                throw new IllegalStateException("Bad size: " + value_size);
            }
            // For sizes 1 and 2 swapWords changes nothing; only sizes 4 and 8 are reordered.
            if (on_wire.isLittleEndian())
                swapWords(buffer, offset, value_size);
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Message would be too long");
        }
    }

    public double decodeDouble (int value_size, byte[] buffer, int offset) throws ModbusException
    {
        try {
            // The swap is done in place on the caller's buffer before reading, so those bytes are
            // left reordered after the call.
            if (on_wire.isLittleEndian())
                swapWords(buffer, offset, value_size);
            switch (value_size) {
            case 4  :  return ByteUtils.readFloat(buffer, offset);
            case 8  :  return ByteUtils.readDouble(buffer, offset);
            default :  throw new IllegalStateException("Bad size: " + value_size);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Not enough data in message");
        }
    }

    public long decodeLong (int value_size, byte[] buffer, int offset) throws ModbusException
    {
        try {
            if (on_wire.isLittleEndian())
                swapWords(buffer, offset, value_size);
            switch (value_size) {
            // One-byte values are masked to 0..255 rather than sign-extended.
            case 1  :  return buffer[offset] & 0xFF;
            case 2  :  return ByteUtils.readShort(buffer, offset);
            case 4  :  return ByteUtils.readInt(buffer, offset);
            case 8  :  return ByteUtils.readLong(buffer, offset);
            default :  throw new IllegalStateException("Bad size: " + value_size);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Not enough data in message");
        }
    }

    /**
     * Works in two passes. The first records each value's address and size and totals the bytes so
     * the buffer can be sized exactly. The second encodes each value into the buffer in order.
     */
    public byte[] toBytes (int index, int how_many) throws ModbusException
    {
        // copy the addresses and value sizes from the store
        // into temporary arrays and find how many bytes they are
        int[] addresses = new int[how_many];
        int[] value_sizes = new int[how_many];
        int total_bytes = 0;
        for (int j = 0 ; j < how_many ; j++) {
            addresses[j] = index;
            value_sizes[j] = getValueSize(index);
            total_bytes += value_sizes[j];
            if (on_wire.isWordRegisters())
                index += (value_sizes[j] + 1) / 2;
            else
                index++;
        }
        // Example with word registers on: values of 4 and 2 bytes from index 10 sit at 10 and 12
        // and need a 6-byte buffer.
        byte[] buffer = new byte[total_bytes];
        for (int j = 0, offset = 0 ; j < how_many ; j++) {
            int value_size = value_sizes[j];
            int address = addresses[j];
            if (isFloatingPoint(address))
                encodeDouble(value_size, getDoubleValue(address), buffer, offset);
            else
                encodeLong(value_size, getLongValue(address), buffer, offset);
            offset += value_size;
        }
        return buffer;
    }

    /**
     * Decodes how_many consecutive values from the start of buffer and stores each one through the
     * setters, stepping addresses the same way toBytes does.
     */
    public void fromBytes (byte[] buffer, int index, int how_many) throws ModbusException
    {
        int offset = 0;
        while (how_many > 0) {
            int register_size = getValueSize(index);
            if (isFloatingPoint(index))
                setDoubleValue(index, decodeDouble(register_size, buffer, offset));
            else
                setLongValue(index, decodeLong(register_size, buffer, offset));
            offset += register_size;
            // register_size held the byte size until here; from this line it is the register
            // width, so 3 bytes give 2.
            register_size = (register_size + 1) / 2;
            if (on_wire.isWordRegisters())
                index += register_size;
            else
                index++;
            how_many--;
        }
        // Every byte must be consumed. A longer buffer raises ILLEGAL_DATA_VALUE here, while a
        // shorter one fails inside decoding.
        if (offset != buffer.length)
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Request size does not match count");
    }

    /**
     * Reverses the order of the 16-bit words in size bytes by swapping pairs from both ends
     * inward. For size 8, words A B C D become D C B A; for size 4, A B becomes B A. Sizes 1 and 2
     * are left unchanged.
     */
    private static void swapWords (byte[] buffer, int offset, int size)
    {
        int word0 = offset;
        int word1 = offset + size - 2;
        while (word0 < word1) {
            byte b0 = buffer[word0];
            byte b1 = buffer[word0 + 1];
            buffer[word0] = buffer[word1];
            buffer[word0 + 1] = buffer[word1 + 1];
            buffer[word1] = b0;
            buffer[word1 + 1] = b1;
            word0 += 2;
            word1 -= 2;
        }
    }

    public boolean isRangeWritable (int index, int how_many) throws ModbusException
    {
        // Stops at the first value that is not writable. A how_many of zero or less returns true.
        while (how_many > 0) {
            if (!isWritable(index))
                return false;
            if (on_wire.isWordRegisters())
                index += (getValueSize(index) + 1) / 2;
            else
                index++;
            how_many--;
        }
        return true;
    }

    /**
     * Counts how many consecutive values fit into how_many bytes, stopping where writability or
     * address-space type changes. An unmapped address ends the scan and returns the count so far.
     */
    public int countFittingValues (int address, int how_many)
    {
        int register_count = 0;
        int total_bytes = 0;
        try {
            // If the first address is unmapped, the exception ends the scan before any value is
            // counted, so the result is 0.
            boolean writable = isWritable(address);
            int type_code = address_spaces.getSpaceType(address);
            // how_many is a byte budget here: 2-byte values with a budget of 5 reach 2, then 4,
            // then 6, so 2 values fit. Writability and space type are compared with those of the
            // first address.
            while (isWritable(address) == writable
                        && address_spaces.getSpaceType(address) == type_code) {
                int value_size = getValueSize(address);
                total_bytes += value_size;
                if (total_bytes > how_many)
                    break;
                if (on_wire.isWordRegisters())
                    address += (value_size + 1) / 2;
                else
                    address++;
                register_count++;
            }
        } catch (ModbusException ex) {
            // ignore it because address not mapped to a word
        }
        return register_count;
    }

    /**
     * The register lookups keep only the reference number from toAddressBit, and the index lookups
     * pass bit 0. The coil and discrete input variants below use the full RegisterRef.
     */
    public int getHoldingRegisterAddress (int address) throws ModbusException
    {
        return address_spaces.getHoldingRegisters().toAddressBit(address).getReference();
    }

    public int getHoldingRegisterIndex (int address) throws ModbusException
    {
        return address_spaces.getHoldingRegisters().toIndex(new RegisterRef(address, 0));
    }

    public int getInputRegisterAddress (int address) throws ModbusException
    {
        return address_spaces.getInputRegisters().toAddressBit(address).getReference();
    }

    public int getInputRegisterIndex (int address) throws ModbusException
    {
        return address_spaces.getInputRegisters().toIndex(new RegisterRef(address, 0));
    }

    public RegisterRef getDiscreteInputAddress (int address) throws ModbusException
    {
        return address_spaces.getDiscreteInputs().toAddressBit(address);
    }

    public int getDiscreteInputIndex (RegisterRef ref) throws ModbusException
    {
        return address_spaces.getDiscreteInputs().toIndex(ref);
    }

    public RegisterRef getCoilAddress (int address) throws ModbusException
    {
        return address_spaces.getCoils().toAddressBit(address);
    }

    public int getCoilIndex (RegisterRef ref) throws ModbusException
    {
        return address_spaces.getCoils().toIndex(ref);
    }

    // sets the space's bit width from the first address it contains (16 if none)

    private void setWidthFromValues (AddressSpaceSet.AddressSpace space, int[] addresses)
    {
        try {
            // Set first, so a space that contains none of the addresses keeps 16 bits.
            space.setMultiplier(16);
            for (int j = 0 ; j < addresses.length ; j++) {
                int address = addresses[j];
                if (space.contains(address)) {
                    // The width in bits is the byte size times 8, so 1-byte values give 8.
                    space.setMultiplier(getValueSize(address) * 8);
                    break;
                }
            }
        } catch (Exception ex) {
            // Any failure, including a ModbusException from getValueSize, is rethrown unchecked.
            throw new IllegalStateException("Unexpected " + ErrorText.getTitle(ex)
                        + ": " + ErrorText.getMessage(ex));
        }
    }

    private void setCoilWidth (AddressSpaceSet space, int[] addresses)
    {
        setWidthFromValues(space.getCoils(), addresses);
    }

    private void setDiscreteInputWidth (AddressSpaceSet space, int[] addresses)
    {
        setWidthFromValues(space.getDiscreteInputs(), addresses);
    }

    private int getCoilSize (AddressSpaceSet space)
    {
        // Converts the bit width back to bytes, so 16 gives 2.
        return space.getCoils().getMultiplier() / 8;
    }

    private int getDiscreteInputSize (AddressSpaceSet space)
    {
        return space.getDiscreteInputs().getMultiplier() / 8;
    }

    public int getCoilByteCount ()
    {
        return getCoilSize(address_spaces);
    }

    public int getDiscreteInputByteCount ()
    {
        return getDiscreteInputSize(address_spaces);
    }

    public boolean hasMultiByteCoils () throws ModbusException
    {
        // True only when byte swapping is set on the spaces and coils are wider than one byte.
        return address_spaces.isSwapBytes() && getCoilByteCount() != 1;
    }

    public boolean hasMultiByteDiscreteInputs () throws ModbusException
    {
        return address_spaces.isSwapBytes() && getDiscreteInputByteCount() != 1;
    }

    public Flags getFlags ()
    {
        return on_wire;
    }

    public AddressSpaceSet getAddressSpaces ()
    {
        return address_spaces;
    }

    /**
     * An inclusive run of addresses; start equals end for a single address.
     */
    private class AddressRange
    {
        int start;
        int end;

        AddressRange (int start, int end)
        {
            this.start = start;
            this.end = end;
        }
    }

    private String describeAddresses (List<AddressRange> addresses)
    {
        // Example: ranges 5-7 and 9 give "Addresses 5-7, 9 are", and a lone 5 gives "Address 5
        // is". count adds up the addresses covered only to choose singular or plural.
        String out = "";
        int count = 0;
        for (AddressRange r : addresses) {
            if (count != 0)
                out += ", ";
            count += r.end - r.start + 1;
            // Once the text passes 20 characters, the remaining ranges are replaced by "...".
            if (out.length() > 20)
                {out += "..."; break;}
            out += r.start;
            if (r.end != r.start)
                out += "-" + r.end;
        }
        if (count > 1)
            return "Addresses " + out + " are";
        return "Address " + out + " is";
    }

    /**
     * Groups consecutive unmapped addresses into ranges. A new range starts when the gap from the
     * last bad address is larger than its register width (or 1 with word registers off). This assumes
     * the addresses are in ascending order.
     */
    private void checkAddressesMapped (AddressSpaceSet spaces, int[] addresses, int[] sizes)
        throws ConsistencyException
    {
        List<AddressRange> bad = new LinkedList<AddressRange>();
        int rangeStart = -1;
        int rangeEnd = -1;
        boolean wordRegisters = on_wire.isWordRegisters();
        for (int j = 0 ; j < addresses.length ; j++) {
            int address = addresses[j];
            try {
                spaces.getSpaceType(address);
            } catch (ModbusException ex) {
                // rangeStart and rangeEnd are array indexes, not addresses.
                if (rangeStart < 0)  // if no start
                    rangeStart = rangeEnd = j;
                else if (addresses[rangeEnd] + (wordRegisters ? (sizes[rangeEnd] + 1) / 2 : 1) < address) {
                    bad.add(new AddressRange(addresses[rangeStart], addresses[rangeEnd]));
                    rangeStart = rangeEnd = j;
                }
                else
                    rangeEnd = j;
            }
        }
        // The open range is added only after the loop, so the last run is reported too.
        if (rangeStart >= 0)
            bad.add(new AddressRange(addresses[rangeStart], addresses[rangeEnd]));
        if (bad.size() != 0)
            throw new ConsistencyException(describeAddresses(bad) + " not in any address space");
    }

    private void checkRegisterOverlap (Flags flags, int[] addresses, int[] sizes)
        throws ConsistencyException
    {
        // Only pairs that are adjacent in array order are compared. Example: a value at 10 holding
        // 8 bytes spans 4 registers, so a next address of 13 fails because 14 > 13.
        if (flags.isWordRegisters())
            for (int j = 0 ; j < addresses.length - 1 ; j++) {
                int address = addresses[j];
                int size = sizes[j];
                int next = addresses[j + 1];
                if (address + (size + 1) / 2 > next)
                    throw new ConsistencyException("Registers " + address + " and " + next
                                                + " overlap");
            }
    }

    private void checkCoilSizes (AddressSpaceSet spaces, int[] addresses, int[] sizes)
        throws ConsistencyException
    {
        // Sets the coils' width on the given spaces from the first coil value, then requires every
        // coil value to have that size.
        setCoilWidth(spaces, addresses);
        int coil_size = getCoilSize(spaces);
        for (int j = 0 ; j < addresses.length ; j++) {
            int address = addresses[j];
            int size = sizes[j];
            if (spaces.isCoilAddress(address) && size != coil_size)
                throw new ConsistencyException("Inconsistent sizes for coils");
        }
    }

    private void checkDiscreteInputSizes (AddressSpaceSet spaces, int[] addresses, int[] sizes)
        throws ConsistencyException
    {
        // The same rule as for coils, applied to discrete inputs.
        setDiscreteInputWidth(spaces, addresses);
        int value_size = getDiscreteInputSize(spaces);
        for (int j = 0 ; j < addresses.length ; j++) {
            int address = addresses[j];
            int size = sizes[j];
            if (spaces.isDiscreteInputAddress(address) && size != value_size)
                throw new ConsistencyException("Inconsistent sizes for discrete inputs");
        }
    }

    public void validate (Flags flags) throws ConsistencyException
    {
        // Checks only register overlap, using the passed flags rather than on_wire.
        checkRegisterOverlap(flags, getAddresses(), getValueSizes());
    }

    public void setFlags (Flags flags)
    {
        this.on_wire = flags;
    }

    /**
     * Checks against the given space set, not the stored one; the setCoilWidth call inside also sets
     * that set's multiplier.
     */
    public void checkStore (AddressSpaceSet spaces) throws ConsistencyException
    {
        int[] addresses = getAddresses();
        int[] sizes = getValueSizes();
        // Unlike validateAll, this makes no register overlap check.
        spaces.validate();
        checkAddressesMapped(spaces, addresses, sizes);
        checkCoilSizes(spaces, addresses, sizes);
        checkDiscreteInputSizes(spaces, addresses, sizes);
    }

    public void setAddressSpaces (AddressSpaceSet spaces)
    {
        this.address_spaces = spaces;
    }

    public void validateAll () throws ConsistencyException
    {
        // Runs every check against the stored spaces and flags. The first failure is thrown, and
        // the checks after it do not run. The size checks also set the stored spaces' coil and
        // discrete input widths.
        int[] addresses = getAddresses();
        int[] sizes = getValueSizes();
        address_spaces.validate();
        checkAddressesMapped(address_spaces, addresses, sizes);
        checkRegisterOverlap(on_wire, addresses, sizes);
        checkCoilSizes(address_spaces, addresses, sizes);
        checkDiscreteInputSizes(address_spaces, addresses, sizes);
    }

    /**
     * Checks a proposed value of size bytes at address. With word registers on, a stored value
     * that starts inside its span overlaps it: 10 with 8 bytes covers 10 to 13, so it clashes with
     * 12. A coil or discrete input must match the size of the first stored value of its kind.
     */
    public void checkOverlapsAndSizes (int address, int size) throws ConsistencyException
    {
        int[] addresses = getAddresses();
        int[] sizes = getValueSizes();
        if (on_wire.isWordRegisters()) {
            for (int j = 0 ; j < addresses.length ; j++) {
                int a = addresses[j];
                if (address < a && address + (size + 1) / 2 > a)
                    throw new ConsistencyException("Registers " + address + " and " + a
                                                + " overlap");
            }
        }
        if (address_spaces.isCoilAddress(address)) {
            for (int j = 0 ; j < addresses.length ; j++) {
                int a = addresses[j];
                if (address_spaces.isCoilAddress(a)) {
                    if (sizes[j] != size)
                        throw new ConsistencyException("Inconsistent size for coil");
                    // Only the first coil value found is compared, since checkCoilSizes makes all
                    // coils share one size.
                    break;
                }
            }
        }
        if (address_spaces.isDiscreteInputAddress(address))
            for (int j = 0 ; j < addresses.length ; j++) {
                int a = addresses[j];
                if (address_spaces.isDiscreteInputAddress(a)) {
                    if (sizes[j] != size)
                        throw new ConsistencyException("Inconsistent size for"
                                    + " discrete input register");
                    break;
                }
            }
    }

    public void checkAddressFree (int request_address, int result_size) throws ConsistencyException
    {
        // The checks run in this order: duplicate address, mapping, stored values that start
        // before the address and run into it, then checkOverlapsAndSizes.
        int[] addresses = getAddresses();
        int[] sizes = getValueSizes();
        for (int j = 0 ; j < addresses.length ; j++) {
            int address = addresses[j];
            if (request_address == address)
                throw new ConsistencyException("Address " + request_address + " is already used");
        }
        try {
            address_spaces.getSpaceType(request_address);
        } catch (ModbusException ex) {
            throw new ConsistencyException(
                        "Address " + request_address + " is not in any address space");
        }
        if (on_wire.isWordRegisters()) {
            for (int j = 0 ; j < addresses.length ; j++) {
                int a = addresses[j];
                // Example: a 6-byte value at 8 covers 8 to 10, so a request at 10 overlaps because
                // 8 + 3 > 10.
                if (a < request_address && a + (sizes[j] + 1) / 2 > request_address)
                    throw new ConsistencyException("Registers " + a + " and "
                                + request_address + " overlap");
            }
        }
        checkOverlapsAndSizes(request_address, result_size);
    }

    /**
     * With word registers on, result_size values of request_size bytes each step (request_size + 1) / 2
     * registers. For example, 3 values of 4 bytes from 100 end at 105.
     */
    public void checkRange (
                int request_address, int request_size, int result_size
            )
        throws ConsistencyException
    {
        int address_step = on_wire.isWordRegisters() ? (request_size + 1) / 2 : 1;
        int final_address = request_address + result_size * address_step - 1;
        // A wrapped int shows up as a final address below the start. From Integer.MAX_VALUE, two
        // one-register values give a final address of Integer.MIN_VALUE.
        if (final_address < request_address)
            throw new ConsistencyException("Address must be in range 0 to "
                                                + Integer.MAX_VALUE);
        int[] addresses = getAddresses();
        int[] sizes = getValueSizes();
        for (int j = 0 ; j < addresses.length ; j++) {
            int address = addresses[j];
            if (address >= request_address && address <= final_address)
                throw new ConsistencyException("Address " + address + " is already used");
        }
        // The address >= 0 test ends the walk if a step past the final address wraps the int
        // negative.
        for (int address = request_address ; address <= final_address && address >= 0 ;
                    address += address_step) {
            try {
                address_spaces.getSpaceType(address);
            } catch (ModbusException ex) {
                throw new ConsistencyException(
                            "Address " + address + " is not in any address space");
            }
        }
        if (on_wire.isWordRegisters())
            for (int j = 0 ; j < addresses.length ; j++) {
                int a = addresses[j];
                if (a < request_address && a + (sizes[j] + 1) / 2 > request_address)
                    throw new ConsistencyException("Registers " + a
                                + " and " + request_address + " overlap");
            }
// Only the first coil address in the new range matters: its size is compared with the first stored
// coil value, and then the scan stops.
re_coil:
        for (int address = request_address ; address <= final_address && address >= 0 ;
                    address += address_step)
            if (address_spaces.isCoilAddress(address)) {
                for (int j = 0 ; j < addresses.length ; j++) {
                    int a = addresses[j];
                    if (address_spaces.isCoilAddress(a)) {
                        if (sizes[j] != request_size)
                            throw new ConsistencyException("Inconsistent size for coil");
                        break;
                    }
                }
                break re_coil;
            }
// The same test for discrete inputs; each labelled break leaves the outer loop after the first
// match.
re_discrete_input:
        for (int address = request_address ; address <= final_address && address >= 0 ;
                    address += address_step)
            if (address_spaces.isDiscreteInputAddress(address)) {
                for (int j = 0 ; j < addresses.length ; j++) {
                    int a = addresses[j];
                    if (address_spaces.isDiscreteInputAddress(a)) {
                        if (sizes[j] != request_size)
                            throw new ConsistencyException("Inconsistent size for"
                                        + " discrete input register");
                        break re_discrete_input;
                    }
                }
                break re_discrete_input;
            }
    }
}
