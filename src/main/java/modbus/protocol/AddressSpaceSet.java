/*
 * Holds the four Modbus address spaces (coils, discrete inputs, input registers and holding
 * registers) plus a byte-swap flag. Each AddressSpace has a base address, a count of indices and a
 * multiplier giving indices per address. It maps between a RegisterRef (address plus bit) and a
 * zero-based index in 0..count-1, and tells whether an address falls inside it. getSpaceType tests
 * the spaces in a fixed order to classify an address. The setters check only their own argument,
 * so validate must run after base and count change together.
 */
package modbus.protocol;

import app.event.ConsistencyException;

//-------------------------------------

/**
A grouping of all four Modbus address spaces, describing not only
the four types of register but, for each type, the number of
each type present and how they are mapped into addresses.
*/
//-------------------------------------

public class AddressSpaceSet { 
    /**
     * Coils and discrete inputs start with count 0, so contains is false for every address until
     * setCount is called; a multiplier of 16 packs 16 indices into each address.
     */
    private final AddressSpace coils = new AddressSpace("Coil",     0, 0, 16);
    private final AddressSpace discreteInputs = new AddressSpace("Discrete input", 0, 0, 16);
    /**
     * Both register spaces start at base 0 with 65536 indices, one per address, so addresses
     * 0..65535 map directly to indices 0..65535.
     */
    private final AddressSpace inputRegisters = new AddressSpace("Input register", 0, 65536, 1);
    private final AddressSpace holdingRegisters = new AddressSpace("Holding register", 0, 65536, 1);
    private boolean swapBytes = false;

    /**
     * A non-static inner class with a private constructor, so instances exist only as the four
     * fields of an AddressSpaceSet.
     */
    public class AddressSpace {
        private final String name;
        private int base;
        private int count;
        private int multiplier;

        private AddressSpace(String name, int base, int count, int multiplier) {
            this.name = name;
             this.base = base;
             this.count = count;
             this.multiplier = multiplier;
        }

        public String getName() { return name; }

        public int getBase() { return base; }

        public int getCount() { return count; }

        public int getMultiplier() { return multiplier; }

        public void setBase(int base) throws ConsistencyException {
            if (base < 0)
                throw new ConsistencyException("Base cannot be negative");
            this.base = base;
        }

        public void setCount(int count) throws ConsistencyException {
            // The upper bound 65536 is one past the largest 16-bit value, so a count of 65536
            // covers indices 0..65535.
            if (count < 0 || count > 65536)
                throw new ConsistencyException("Number of addresses must be in range 0..65536");
            this.count = count;
        }

        public void setMultiplier(int multiplier) throws ConsistencyException {
            if (multiplier != 1 && multiplier != 8
                && multiplier != 16 && multiplier != 32
                && multiplier != 64
            )
                throw new ConsistencyException("Invalid multiplier");
            this.multiplier = multiplier;
        }

        /**
         * This only catches int overflow of the last address. For example, base Integer.MAX_VALUE
         * with count 2 wraps base + 1 negative and throws; a count of 0 is never rejected.
         */
        private void checkRange() throws ConsistencyException {
            // the last address must not overflow past the base
            if (count != 0 && base + count - 1 < base)
                throw new ConsistencyException(name+": Base + number of addresses too big");
        }

        /**
         * The RegisterRef bit is the offset within the address. With base 100
         * and multiplier 16, address 102 bit 3 gives index 35.
         */
        public int toIndex(RegisterRef reg) throws ModbusException {
            int address = reg.getReference();
            int bit = reg.getBit();
            int index = (address-base)*multiplier + bit;
            // The index is checked against count, not per address: with multiplier 16 and count
            // 20, address base+1 accepts only bits 0..3 (indices 16..19).
            if (index < 0 || index >= count)
                throw new ModbusException(ModbusConstants.ILLEGAL_DATA_ADDRESS,
                    name+" address $"+reg.getReference()+" out of range");
            return index;
        }

        public RegisterRef toAddressBit(int index) throws ModbusException {
            if (index < 0 || index >= count)
                throw new ModbusException(ModbusConstants.ILLEGAL_DATA_ADDRESS,
                    name+" address "+index+" out of range");
            // This is the inverse of toIndex: with base 0 and multiplier 8, index 19 gives bit 3
            // of address 2.
            int bit = index % multiplier;
            int address = index / multiplier + base;
            return new RegisterRef(address, bit);
        }

        public boolean contains(int address) {
            if (address < base) return false;
            // Only the first index of the address is tested: with multiplier 16 and count 16,
            // address base+1 gives diff 16 and is reported outside.
            int diff = (address-base) * multiplier;
            return diff >= 0 && diff < count;
        }
    }

    public static final int COIL = 0;
    public static final int DISCRETE_INPUT = 1;
    public static final int INPUT_REGISTER = 2;
    public static final int HOLDING_REGISTER = 3;

    public AddressSpace getCoils() { return coils; }

    public AddressSpace getDiscreteInputs() { return discreteInputs; }

    public AddressSpace getInputRegisters() { return inputRegisters; }

    public AddressSpace getHoldingRegisters() { return holdingRegisters; }

    public boolean isSwapBytes() { return swapBytes; }

    public void setSwapBytes(boolean swapBytes) { this.swapBytes = swapBytes; }

    public boolean isCoilAddress(int address) {
        return coils.contains(address);
    }

    public boolean isDiscreteInputAddress(int address) {
        return discreteInputs.contains(address);
    }

    public boolean isInputRegisterAddress(int address) {
        return inputRegisters.contains(address);
    }

    public boolean isHoldingRegisterAddress(int address) {
        return holdingRegisters.contains(address);
    }

    /** Determine which space an address fits in.

    @return One of COIL, DISCRETE_INPUT, INPUT_REGISTER,
    or HOLDING_REGISTER depending on which space the address
    fits in.

    @throws ModbusException if not any space
    */
    public int getSpaceType(int address) throws ModbusException {
        // if in more than one space, holding registers win, then
        // input registers, coils and discrete inputs
        if (isHoldingRegisterAddress(address))
            return HOLDING_REGISTER;
        if (isInputRegisterAddress(address))
            return INPUT_REGISTER;
        if (isCoilAddress(address))
            return COIL;
        if (isDiscreteInputAddress(address))
            return DISCRETE_INPUT;
        // Reached when no space holds the address; with the initial settings this happens for any
        // address below 0 or of 65536 or more.
        throw new ModbusException(ModbusConstants.ILLEGAL_DATA_ADDRESS,
            "Address $"+address+" not in any address space");
    }

    /**
     * Checks the spaces in the same order as getSpaceType and throws for the first one whose last
     * address overflows.
     */
    public void validate() throws ConsistencyException {
        holdingRegisters.checkRange();
        inputRegisters.checkRange();
        coils.checkRange();
        discreteInputs.checkRange();
    }
}
