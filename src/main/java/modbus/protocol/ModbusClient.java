package modbus.protocol;

import app.util.ByteUtils;

/**
 * Client side: builds requests from the register codec, sends them through the transport, and
 * writes the replies back into the codec.
 */
public class ModbusClient
{
    /**
     * The codec holds the local copy of every address space. Read functions overwrite parts of it
     * from replies, and write functions encode from it.
     */
    private DataCodec registers;

    /**
     * This field becomes null after closeTransport. Each request function copies it to a local
     * before the null check.
     */
    private ModbusSender transport;

    /**
     * Zero means broadcast, which checkNotBroadcast refuses for reads.
     */
    private int unitId;

    /**
     * Shared by all instances. The synchronized static accessor keeps ids unique across threads.
     * The counter is not masked to 16 bits.
     */
    private static int transactionCounter = 0;

    /**
     * No argument is checked here. A null transport makes every request function throw
     * NO_PATH_TO_TARGET. A null codec throws NullPointerException on first use.
     */
    public ModbusClient(DataCodec registers, ModbusSender transport, int unitId)
    {
        this.registers = registers;
        this.transport = transport;
        this.unitId = unitId;
    }

    public DataCodec getRegisters()
    {
        return registers;
    }

    /**
     * Pre-increment, so the first id is 1. An id is taken while the request is built, so one is
     * used up even when the send then fails. After Integer.MAX_VALUE the counter wraps to negative
     * values.
     */
    private synchronized static int nextTransactionId()
    {
        return ++transactionCounter;
    }

    public void setRegisters(DataCodec registers)
    {
        this.registers = registers;
    }

    public ModbusSender getTransport()
    {
        return transport;
    }

    public int getUnitId()
    {
        return unitId;
    }

    public void setUnitId(int unitId)
    {
        this.unitId = unitId;
    }

    /**
     * Unit id 0 is broadcast, and no slave answers it, so read functions reject it. Write
     * functions skip this check and may broadcast.
     */
    private void checkNotBroadcast()
        throws ModbusException
    {
        if (unitId == 0)
            throw new ModbusException(ModbusConstants.ILLEGAL_FUNCTION, "Can't broadcast a read request");
    }

    //
    // *** Basic functions ***
    //

    /**
     * Read a range of registers, coils, or input registers
     *
     * Calls the proper function depending on the type of register space
     *
     * @param reference   The reference of the first register in the range
     * @param count       The number of registers to read
     */
    public void readRegisters(int reference, int count)
        throws ModbusException
    {
        // This check runs before the dispatch, so a broadcast read fails even for a space type the
        // switch ignores.
        checkNotBroadcast();

        // The type of the first reference picks the function for the whole range. A type not
        // listed here matches no case, and the call returns without sending anything.
        switch (registers.getAddressSpaces().getSpaceType(reference))
        {
            case AddressSpaceSet.COIL:
                // count is in registers, but the coil function takes bits. For example, 2
                // registers of 2 bytes each give 2*2*8 = 32 bits.
                readCoils(reference, 0,
                    count * registers.getCoilByteCount() * 8);
                break;

            case AddressSpaceSet.DISCRETE_INPUT:
                // Same bit conversion as for coils, but using the discrete-input width.
                readDiscreteInputs(reference, 0,
                    count * registers.getDiscreteInputByteCount() * 8);
                break;

            case AddressSpaceSet.INPUT_REGISTER:
                // Register spaces pass count through unchanged.
                readInputRegisters(reference, count);
                break;

            case AddressSpaceSet.HOLDING_REGISTER:
                readHoldingRegisters(reference, count);
                break;
        }
    }

    /**
     * Write a range of registers or coils
     *
     * Calls the proper function depending on the type of register space
     *
     * @param reference   The reference of the first register in the range
     * @param count       The number of registers to write
     */
    public void writeRegisters(int reference, int count)
        throws ModbusException
    {
        // There is no broadcast check, so unit id 0 is sent as is. As in readRegisters, an
        // unlisted space type sends nothing.
        switch (registers.getAddressSpaces().getSpaceType(reference))
        {
            case AddressSpaceSet.COIL:
                // Bits start at offset 0 of the first register, so only whole registers are
                // written.
                writeMultipleCoils(reference, 0,
                    count * registers.getCoilByteCount() * 8);
                break;

            case AddressSpaceSet.DISCRETE_INPUT:
                throw new ModbusException(ModbusConstants.ILLEGAL_DATA_ADDRESS,
                    "Can't write to Discrete Input");
            case AddressSpaceSet.INPUT_REGISTER:
                throw new ModbusException(ModbusConstants.ILLEGAL_DATA_ADDRESS,
                    "Can't write to Input Register");
            case AddressSpaceSet.HOLDING_REGISTER:
                writeMultipleRegisters(reference, count);
                break;
        }
    }

    /**
     * Logic for FUNC_READ_HOLDING_REGISTERS
     *
     * @param reference   The reference of the first register in the range
     * @param count       The number of registers to read
     */
    public void readHoldingRegisters(int reference, int count)
        throws ModbusException
    {
        checkNotBroadcast();

        // The field is read once, so a closeTransport between the check and the send can't turn
        // into a NullPointerException. Every request function follows the same pattern.
        ModbusSender sender = transport;
        if (sender == null)
            throw new ModbusException(ModbusConstants.NO_PATH_TO_TARGET, "Connection not open");

        // The codec converts the caller's count into the wire count. The caller's count, not
        // registerCount, is still what goes to fromBytes below.
        int registerCount = registers.getRegisterCount(reference, count);
        int registerIndex = registers.getHoldingRegisterIndex(reference);

        // The frame starts empty. The body is the index, then the count, each written as two bytes
        // big-endian.
        ModbusRequest request = new ModbusRequest(unitId, ModbusConstants.READ_HOLDING_REGISTERS, nextTransactionId());

        request.writeShort(registerIndex);
        request.writeShort(registerCount);

        ModbusResponse response = sender.sendRequest(request);

        // Byte 0 of the response is the byte count, and the payload follows it.
        byte[] buf = response.readBytes(1, response.readUnsignedByte(0));

        // The codec receives whatever length the slave returned, with the caller's reference and
        // count.
        registers.fromBytes(buf, reference, count);
    }

    /**
     * Logic for FUNC_READ_INPUT_REGISTERS
     *
     * @param reference   The reference of the first register in the range
     * @param count       The number of registers to read
     */
    public void readInputRegisters(int reference, int count)
        throws ModbusException
    {
        checkNotBroadcast();

        ModbusSender sender = transport;
        if (sender == null)
            throw new ModbusException(ModbusConstants.NO_PATH_TO_TARGET, "Connection not open");

        int registerCount = registers.getRegisterCount(reference, count);
        // Indexed in the input-register space. Otherwise this is the same as readHoldingRegisters.
        int registerIndex = registers.getInputRegisterIndex(reference);

        ModbusRequest request = new ModbusRequest(unitId, ModbusConstants.READ_INPUT_REGISTERS, nextTransactionId());

        request.writeShort(registerIndex);
        request.writeShort(registerCount);

        ModbusResponse response = sender.sendRequest(request);

        byte[] buf = response.readBytes(1, response.readUnsignedByte(0));

        registers.fromBytes(buf, reference, count);
    }

    /**
     * Logic for FUNC_WRITE_MULTIPLE_REGISTERS
     *
     * @param reference   The reference of the first register in the range
     * @param count       The number of registers to write
     */
    public void writeMultipleRegisters(int reference, int count)
        throws ModbusException
    {
        ModbusSender sender = transport;
        if (sender == null)
            throw new ModbusException(ModbusConstants.NO_PATH_TO_TARGET, "Connection not open");

        int reg = registers.getHoldingRegisterIndex(reference);
        int regCount = registers.getRegisterCount(reference, count);

        // The data is encoded from the local codec, so the registers must hold the values to send
        // before this call.
        byte[] data = registers.toBytes(reference, count);

        ModbusRequest req = new ModbusRequest(unitId, ModbusConstants.WRITE_MULTIPLE_REGISTERS, nextTransactionId());
        req.writeShort(reg);
        req.writeShort(regCount);
        // Byte count is cast to one byte. A payload over 255 bytes would wrap, and the 256-byte
        // frame fills up first anyway.
        req.writeByte((byte)data.length);
        req.writeBytes(data);

        // The reply is not read here.
        sender.sendRequest(req);
    }

    /**
     * Sends the current value of one register with function code 6
     *
     * @param reference   The reference of the first register in the range
     */
    public void writeSingleRegister(int reference)
        throws ModbusException
    {
        ModbusSender sender = transport;
        if (sender == null)
            throw new ModbusException(ModbusConstants.NO_PATH_TO_TARGET, "Connection not open");

        int currentRegister = registers.getHoldingRegisterIndex(reference);

        // One reference's bytes, taken from the local codec.
        byte[] currentData = registers.toBytes(reference, 1);

        ModbusRequest req = new ModbusRequest(unitId, ModbusConstants.WRITE_SINGLE_REGISTER, nextTransactionId());
        req.writeShort(currentRegister);
        // Sends whatever byte width toBytes gives for one register. The request does not append a
        // byte count.
        req.writeBytes(currentData);

        sender.sendRequest(req);
    }

    /**
     * Logic for FUNC_MASK_WRITE_REGISTER
     *
     * @param reference   The reference of the first register in the range
     * @param andMask     The value for the logic 'AND'
     * @param orMask      The value for the logic 'OR'
     */
    public void maskWriteRegister(int reference, long andMask, long orMask)
        throws ModbusException
    {
        ModbusSender sender = transport;
        if (sender == null)
            throw new ModbusException(ModbusConstants.NO_PATH_TO_TARGET, "Connection not open");

        int reg = registers.getHoldingRegisterIndex(reference);

        // The mask width follows the value size at this reference. For example, size 2 gives a
        // 4-byte body after the index: the AND mask in bytes 0-1 and the OR mask in bytes 2-3.
        int size = registers.getValueSize(reference);

        // Holds both masks, each size bytes wide: the AND mask first, then the OR mask at offset
        // size.
        byte[] data = new byte[size * 2];

        registers.encodeLong(size, andMask, data, 0);
        registers.encodeLong(size, orMask, data, size);

        ModbusRequest req = new ModbusRequest(unitId, ModbusConstants.MASK_WRITE_REGISTER, nextTransactionId());
        req.writeShort(reg);
        req.writeBytes(data);

        sender.sendRequest(req);
    }

    //
    // *** Optional functions ***
    //

    /**
     * Logic for FUNC_READ_COILS
     *
     * @param reference   The reference of the first register in the range
     * @param offset      The bit offset within the first register
     * @param count       The number of data bits to read
     */
    public void readCoils(int reference, int offset, int count)
        throws ModbusException
    {
        checkNotBroadcast();

        ModbusSender sender = transport;
        if (sender == null)
            throw new ModbusException(ModbusConstants.NO_PATH_TO_TARGET, "Connection not open");

        int coilWidth = registers.getCoilByteCount();
        // Bits rounded up to whole bytes. For example, 10 bits give 2 bytes.
        int dataLen = (count + 7) / 8;

        int bitsPerReg = coilWidth * 8;

        // The wire index is derived from both the register and the bit offset.
        int index = registers.getCoilIndex(new RegisterRef(reference, offset));

        // Registers touched by the bit range. For example, offset 5 and count 10 with 16-bit
        // registers give (10+5+15)/16 = 1 register, while offset 10 gives (10+10+15)/16 = 2.
        int regCount = (count + offset + bitsPerReg - 1) / bitsPerReg;

        // For example, 2 registers of 2 bytes give a 4-byte merge buffer.
        int bufLen = regCount * coilWidth;

        ModbusRequest request = new ModbusRequest(unitId, ModbusConstants.READ_COILS, nextTransactionId());
        request.writeShort(index);
        // count is sent in bits, not registers.
        request.writeShort(count);

        ModbusResponse response = sender.sendRequest(request);

        // The slave must return exactly the rounded byte count. Anything else is rejected before
        // local registers change.
        if (response.readUnsignedByte(0) != dataLen)
            throw new ModbusException
                (ModbusConstants.ILLEGAL_DATA_VALUE,
                 "Wrong byte count in response (" +
                 response.readUnsignedByte(0) +
                 " when expecting " +
                 dataLen + ")");

        // Only dataLen bytes are taken. Any bytes after them in the reply are ignored.
        byte[] newData = response.readBytes(1, dataLen);

        // note: Newdata contains the bits we just read from the slave
        byte[] twoRegData = new byte[bufLen];
        // Shifts the received bits to their bit offset inside the buffer of overlapping registers.
        ByteUtils.insertBits(twoRegData, newData, offset);

        byte[] newDataMask = new byte[dataLen];
        // Builds a mask of count set bits, shifted the same way, so that only those bits are
        // replaced.
        ByteUtils.fillMask(newDataMask, count);

        byte[] twoRegDataMask = new byte[bufLen];
        ByteUtils.insertBits(twoRegDataMask, newDataMask, offset);

        // The swap comes after the bit shift and before the merge, because currentData from
        // toBytes is in the codec's byte order.
        if (registers.hasMultiByteCoils())
        {
            // Multi-byte coil registers store bytes in the reverse order of this bit layout, so
            // both the data and the mask are flipped to match.
            ByteUtils.swapWords(twoRegData);
            ByteUtils.swapWords(twoRegDataMask);
        }

        // note: currentData contains all the registers that overlap with the bits we've just read
        byte[] currentData = registers.toBytes(reference, regCount);

        // The buffers were sized from getCoilByteCount, so a codec returning a different width
        // would misalign the merge.
        if (currentData.length != bufLen)
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE,
                                      "Response is wrong length");

        // note: the bits that come from new data, clear them from the current data
        ByteUtils.andNotInPlace(currentData, twoRegDataMask);

        // note: merge the bits from new data into the current data
        ByteUtils.orInPlace(twoRegData, currentData);

        // The result is the new bits plus the untouched old bits of each overlapping register.
        registers.fromBytes(twoRegData, reference, regCount);
    }

    /**
     * Logic for FUNC_READ_DISCRETE_INPUTS
     *
     * @param reference   The reference of the first register in the range
     * @param offset      The bit offset within the first register
     * @param count       The number of data bits to read
     */
    public void readDiscreteInputs(int reference, int offset, int count)
        throws ModbusException
    {
        checkNotBroadcast();

        ModbusSender sender = transport;
        if (sender == null)
            throw new ModbusException(ModbusConstants.NO_PATH_TO_TARGET, "Connection not open");

        // Same merge as readCoils, but sized by the discrete-input width and indexed by
        // getDiscreteInputIndex. It still uses the coil byte-order flag.
        int coilWidth = registers.getDiscreteInputByteCount();
        int dataLen = (count + 7) / 8;

        int bitsPerReg = coilWidth * 8;

        int index = registers.getDiscreteInputIndex(new RegisterRef(reference, offset));

        int regCount = (count + offset + bitsPerReg - 1) / bitsPerReg;

        int bufLen = regCount * coilWidth;

        ModbusRequest request = new ModbusRequest(unitId, ModbusConstants.READ_DISCRETE_INPUTS, nextTransactionId());
        request.writeShort(index);
        request.writeShort(count);

        ModbusResponse response = sender.sendRequest(request);

        // This is the same exact byte-count check as readCoils.
        if (response.readUnsignedByte(0) != dataLen)
            throw new ModbusException
                (ModbusConstants.ILLEGAL_DATA_VALUE,
                 "Wrong byte count in response (" +
                 response.readUnsignedByte(0) +
                 " when expecting " +
                 dataLen + ")");

        byte[] newData = response.readBytes(1, dataLen);

        // note: Newdata contains the bits we just read from the slave
        byte[] twoRegData = new byte[bufLen];
        ByteUtils.insertBits(twoRegData, newData, offset);

        byte[] newDataMask = new byte[dataLen];
        ByteUtils.fillMask(newDataMask, count);

        byte[] twoRegDataMask = new byte[bufLen];
        ByteUtils.insertBits(twoRegDataMask, newDataMask, offset);

        if (registers.hasMultiByteCoils())
        {
            ByteUtils.swapWords(twoRegData);
            ByteUtils.swapWords(twoRegDataMask);
        }

        // note: currentData contains all the registers that overlap with the bits we've just read
        byte[] currentData = registers.toBytes(reference, regCount);

        if (currentData.length != bufLen)
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE,
                                      "Invalid byte count in response");

        // note: the bits that come from new data, clear them from the current data
        ByteUtils.andNotInPlace(currentData, twoRegDataMask);

        // note: merge the bits from new data into the current data
        ByteUtils.orInPlace(twoRegData, currentData);

        registers.fromBytes(twoRegData, reference, regCount);
    }

    /**
     * Logic for FUNC_WRITE_SINGLE_COIL
     *
     * @param reference   The reference of the first register in the range
     * @param offset      The offset within the first register
     */
    public void writeSingleCoil(int reference, int offset)
        throws ModbusException
    {
        ModbusSender sender = transport;
        if (sender == null)
            throw new ModbusException(ModbusConstants.NO_PATH_TO_TARGET, "Connection not open");

        int coilWidth = registers.getCoilByteCount();

        int bitsPerReg = coilWidth * 8;

        // Index of the single coil, built from the register and the bit offset.
        int reg = registers.getCoilIndex(new RegisterRef(reference, offset));

        // Reads the whole register that holds the bit, then picks the bit at offset.
        byte[] currentData = registers.toBytes(reference, 1);

        // Only one register is read, so offset has to fall inside it. For example, coilWidth 2
        // allows offsets 0 to 15.
        if (currentData.length != coilWidth)
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE,
                                      "Response is wrong length");

        // The bytes are swapped into the layout that extractBits reads. This is the reverse of the
        // swap in readCoils.
        if (registers.hasMultiByteCoils())
            ByteUtils.swapWords(currentData);

        byte[] newData = new byte[1];
        // Only bit 0 of newData is used below.
        ByteUtils.extractBits(newData, currentData, offset);

        // Modbus single-coil values: 0xFF00 means on, 0x0000 means off.
        int value = (newData[0] & 0x01) != 0 ? 0xFF00 : 0x0000;

        ModbusRequest req = new ModbusRequest(unitId, ModbusConstants.WRITE_SINGLE_COIL, nextTransactionId());
        req.writeShort(reg);
        req.writeShort(value);

        sender.sendRequest(req);
    }

    /**
     * Logic for FUNC_WRITE_MULTIPLE_COILS
     *
     * @param reference   The reference of the first register in the range
     * @param offset      The bit offset within the first register
     * @param count       The number of data bits to write
     */
    public void writeMultipleCoils(int reference, int offset, int count)
        throws ModbusException
    {
        ModbusSender sender = transport;
        if (sender == null)
            throw new ModbusException(ModbusConstants.NO_PATH_TO_TARGET, "Connection not open");

        int coilWidth = registers.getCoilByteCount();
        int dataLen = (count + 7) / 8;

        int bitsPerReg = coilWidth * 8;

        int index = registers.getCoilIndex(new RegisterRef(reference, offset));

        // Same register-span formula as readCoils.
        int regCount = (count + offset + bitsPerReg - 1) / bitsPerReg;

        byte[] currentData = registers.toBytes(reference, regCount);

        // Fails before sending if the codec's bytes don't cover whole coil registers.
        if (currentData.length != regCount*coilWidth)
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE,
                                      "Response is wrong length");

        if (registers.hasMultiByteCoils())
            ByteUtils.swapWords(currentData);

        byte[] newData = new byte[dataLen];
        ByteUtils.extractBits(newData, currentData, offset);

        byte[] newMask = new byte[dataLen];
        ByteUtils.fillMask(newMask, count);

        // Combines the extracted bits with the count-bit mask so only the bits in range are sent.
        ByteUtils.andInPlace(newData, newMask);

        ModbusRequest req = new ModbusRequest(unitId, ModbusConstants.WRITE_MULTIPLE_COILS, nextTransactionId());

        req.writeShort(index);
        req.writeShort(count);
        // The byte count takes one byte. For example, 2000 bits give (2000+7)/8 = 250.
        req.writeByte((byte)dataLen);
        req.writeBytes(newData);

        sender.sendRequest(req);
    }

    /**
     * Logic for FUNC_READ_WRITE_MULTIPLE_REGISTERS
     *
     * @param readReference   The reference of the first register in the range
     * @param readCount       The number of registers to read
     * @param writeReference  Same for write
     * @param writeCount      Same for write
     */
    public void readWriteMultipleRegisters(int readReference, int readCount, int writeReference,
                                           int writeCount)
        throws ModbusException
    {
        // A reply is needed for the read half, so a broadcast is refused even though this request
        // also writes.
        checkNotBroadcast();

        ModbusSender sender = transport;
        if (sender == null)
            throw new ModbusException(ModbusConstants.NO_PATH_TO_TARGET, "Connection not open");

        // The write block is sent in the same request. The reply carries only the read block.
        int readRegister = registers.getHoldingRegisterIndex(readReference);
        int readRegisterCount = registers.getRegisterCount(readReference, readCount);

        int writeRegister = registers.getHoldingRegisterIndex(writeReference);
        // The write count is converted the same way as the read count, but on its own.
        int writeRegisterCount = registers.getRegisterCount(writeReference, writeCount);

        byte[] writeData = registers.toBytes(writeReference, writeCount);

        ModbusRequest req = new ModbusRequest(unitId, ModbusConstants.READ_WRITE_MULTIPLE_REGISTERS, nextTransactionId());

        req.writeShort(readRegister);
        req.writeShort(readRegisterCount);

        req.writeShort(writeRegister);
        req.writeShort(writeRegisterCount);
        // Same one-byte cast as in writeMultipleRegisters.
        req.writeByte((byte)writeData.length);
        req.writeBytes(writeData);

        ModbusResponse response = sender.sendRequest(req);

        byte[] buf = response.readBytes(1, response.readUnsignedByte(0));

        // Only the read range is updated locally. The written range already holds what was sent.
        registers.fromBytes(buf, readReference, readCount);
    }

    /**
     * Function 65 has the same layout as write multiple registers: index, count, byte count, data.
     */
    public void writeExtendedRegisters(int reference, int count)
        throws ModbusException
    {
        ModbusSender sender = transport;
        if (sender == null)
            throw new ModbusException(ModbusConstants.NO_PATH_TO_TARGET, "Connection not open");

        int registerCount = registers.getRegisterCount(reference, count);
        // The index comes from the input-register space, while writeMultipleRegisters uses the
        // holding space.
        int registerIndex = registers.getInputRegisterIndex(reference);

        byte[] data = registers.toBytes(reference, count);

        ModbusRequest request = new ModbusRequest(unitId, ModbusConstants.WRITE_EXTENDED_REGISTERS, nextTransactionId());

        request.writeShort(registerIndex);
        request.writeShort(registerCount);

        request.writeByte((byte)data.length);
        request.writeBytes(data);

        sender.sendRequest(request);
    }

    /**
     * Function 66 packs bits like write multiple coils, but uses the discrete-input width and
     * index.
     */
    public void writeExtendedBits(int reference, int offset, int count)
        throws ModbusException
    {
        ModbusSender sender = transport;
        if (sender == null)
            throw new ModbusException(ModbusConstants.NO_PATH_TO_TARGET, "Connection not open");

        int coilWidth = registers.getDiscreteInputByteCount();
        int dataLen = (count + 7) / 8;

        int bitsPerReg = coilWidth * 8;

        int index = registers.getDiscreteInputIndex(new RegisterRef(reference, offset));

        int regCount = (count + offset + bitsPerReg - 1) / bitsPerReg;

        byte[] currentData = registers.toBytes(reference, regCount);

        if (currentData.length != regCount*coilWidth)
            throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE,
                                      "Response is wrong length");

        // This uses the coil byte-order flag, even though the widths come from the discrete-input
        // space.
        if (registers.hasMultiByteCoils())
            ByteUtils.swapWords(currentData);

        byte[] newData = new byte[dataLen];
        ByteUtils.extractBits(newData, currentData, offset);

        byte[] newMask = new byte[dataLen];
        ByteUtils.fillMask(newMask, count);

        ByteUtils.andInPlace(newData, newMask);

        ModbusRequest req = new ModbusRequest(unitId, ModbusConstants.WRITE_EXTENDED_BITS, nextTransactionId());

        req.writeShort(index);
        req.writeShort(count);
        req.writeByte((byte)dataLen);
        req.writeBytes(newData);

        sender.sendRequest(req);
    }

    //
    // *** Close connection ***
    //

    public void closeTransport()
    {
        // transport is cleared before closing, so later calls see "Connection not open" instead of
        // a closed sender.
        ModbusSender sender = transport;
        transport = null;
        if (sender != null)
            sender.close();
    }
}
