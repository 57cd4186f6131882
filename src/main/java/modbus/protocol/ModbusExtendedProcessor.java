package modbus.protocol;

import app.util.ByteUtils;

/**
 * Adds function codes 65 and 66 on top of the base processor; all other codes are delegated
 * unchanged.
 */
public class ModbusExtendedProcessor extends ModbusBaseProcessor {

  public ModbusExtendedProcessor(DataCodec codec, int slaveId,
                                 boolean accessChecked) {
    super(codec, slaveId, accessChecked);
  }

  public ModbusExtendedProcessor(DataCodec codec, int slaveId) {
    super(codec, slaveId);
  }

  public ModbusResponse sendRequest(ModbusRequest req) throws ModbusException {
    // Slave id 0 skips the check, so broadcast requests are processed without validation.
    if (req.getSlaveId() != 0) {
      checkSlaveId(req);
    }

    switch (req.getFunctionCode()) {
      case ModbusConstants.WRITE_EXTENDED_REGISTERS:
        return handleWriteRegisters(req);
      case ModbusConstants.WRITE_EXTENDED_BITS:
        return handleMaskWrite(req);
      default:
        return super.sendRequest(req);
    }
  }

  /*
     * Writes the raw register bytes of the request starting at the given
     * address and echoes address and quantity back.
     */
  private ModbusResponse handleWriteRegisters(ModbusRequest req) throws
      ModbusException {
    // check request length
    if (req.getLength() < 5) {
      throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request length");
    }

    // decode request
    int startingAddress = req.readUnsignedShort(0);
    int quantity = req.readUnsignedShort(2);
    // The byte at offset 4 is the payload byte count; the total length must equal the 5 header
    // bytes plus that count, e.g. 5 + 4 = 9.
    if (req.getLength() != 5 + req.readUnsignedByte(4)) {
      throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request length");
    }
    byte[] bytes = req.readBytes(5, req.getLength() - 5);

    // write register values through the codec; the start address is mapped in the input
    // register space, and the count comes from the codec, not straight from the quantity.
    writeValues(getMemory().getInputRegisterAddress(startingAddress), quantity, bytes);

    // prepare response
    ModbusResponse response = req.newResponse();
    response.writeShort(startingAddress);
    response.writeShort(quantity);

    return response;
  }

  private ModbusResponse handleMaskWrite(ModbusRequest req) throws
      ModbusException {
    // check request length
    if (req.getLength() < 5) {
      throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE);
    }

    // decode request
    int startingAddress = req.readUnsignedShort(0);
    int quantity = req.readUnsignedShort(2);
    int byteCount = req.readUnsignedByte(4);
    // Quantity is a bit count, so byteCount must be quantity rounded up to whole bytes, e.g. 10
    // bits need (10 + 7) / 8 = 2 bytes.
    if (req.getLength() != 5 + byteCount || byteCount != (quantity + 7) / 8) {
      throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request size");
    }
    byte[] bytes = req.readBytes(5, byteCount);

    // write/read register values to/from the codec
    DataCodec codec = getMemory();
    // k is the bit width of one discrete input, e.g. 2 bytes give 16 bits.
    int n = codec.getDiscreteInputByteCount();
    int k = n * 8;
    RegisterRef ref = codec.getDiscreteInputAddress(startingAddress);
    int reference = ref.getReference();
    int bit = ref.getBit();
    // Registers touched are the bit offset plus quantity rounded up to whole registers, e.g.
    // offset 3 and 20 bits with k = 16 give 2.
    int registerCount = (bit + quantity + k - 1) / k;
    if (isAccessChecked() && !codec.isRangeWritable(reference, registerCount)) {
      throw new ModbusException(ModbusConstants.ILLEGAL_DATA_ADDRESS, "Not writable");
    }

    // align new values to the register layout
    int size = registerCount * n;
    byte[] newValues = new byte[size];
    // Shifts the request bits to the bit offset inside the first register so they line up with the
    // stored values.
    ByteUtils.insertBits(newValues, bytes, bit);

    // normalize mask
    bytes = new byte[byteCount];
    // The mask has exactly quantity bits set and is shifted by the same offset, so only the
    // addressed bits change.
    ByteUtils.fillMask(bytes, quantity);
    byte[] mask = new byte[size];
    ByteUtils.insertBits(mask, bytes, bit);

    // reverse bytes if necessary
    if (codec.hasMultiByteCoils()) {
      ByteUtils.swapWords(newValues);
      ByteUtils.swapWords(mask);
    }

    // read old values from the codec
    byte[] oldValues = codec.toBytes(reference, registerCount);
    // The codec must return exactly registerCount * n bytes, otherwise the masks would not cover the
    // data.
    if (oldValues.length != size) {
      throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE);
    }

    // apply and/or masks
    ByteUtils.andNotInPlace(oldValues, mask);
    ByteUtils.andInPlace(newValues, mask);
    ByteUtils.orInPlace(newValues, oldValues);

    // now write new values
    codec.fromBytes(newValues, reference, registerCount);

    // prepare response
    ModbusResponse response = req.newResponse();
    response.writeShort(startingAddress);
    response.writeShort(quantity);

    return response;
  }

}
