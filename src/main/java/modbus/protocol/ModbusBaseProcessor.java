/*
 * Serves Modbus requests as a slave with a configurable id, against a DataCodec store that maps
 * Modbus addresses to indexes of stored values. sendRequest counts each message and checks the
 * slave id unless it is the broadcast id 0. In listen-only mode it refuses everything but
 * diagnostics. Otherwise it dispatches by function code to a handler that checks the request body,
 * reads or writes the store, and builds the response. Handlers report problems by throwing
 * ModbusException with a Modbus exception code; sendRequest then takes back the event-counter bump
 * and counts the exception. The counters and the listen-only flag are instance state that the
 * diagnostics function reads and resets.
 */
package modbus.protocol;

import app.util.ByteUtils;

public class ModbusBaseProcessor implements ModbusSender {
	/**
	 * Register store that every handler reads and writes; all address mapping and byte conversion
	 * goes through it.
	 */
	private DataCodec memory;
	/**
	 * When true, each write handler calls isRangeWritable first and fails with
	 * ILLEGAL_DATA_ADDRESS if the range is not writable.
	 */
	private boolean accessChecked;
	private int slaveId;

	/**
	 * Diagnostic counters that handleDiagnostics reports and resetCounters sets to zero.
	 */
	private int busMessageCount = 0;
	private int exceptionCount = 0;
	private int slaveMessageCount = 0;
	private int noResponseCount = 0;
	/**
	 * Raised for each request that gets past the id check, and lowered again on failure and by
	 * getCommEventCounter itself.
	 */
	private int commEventCounter = 0;
	/**
	 * Set by the force-listen-only sub-function and cleared only by the restart sub-function.
	 */
	private boolean forcedListenOnly = false;

	public ModbusBaseProcessor(
		DataCodec memory,
		int slaveId,
		boolean accessChecked)
	{
		this.memory = memory;
		this.slaveId = slaveId;
		this.accessChecked = accessChecked;
	}

	/**
	 * Access checking is on by default.
	 */
	public ModbusBaseProcessor(DataCodec memory, int slaveId) {
		this(memory, slaveId, true);
	}

	public DataCodec getMemory() {
		return memory;
	}

	public void setMemory(DataCodec memory) {
		this.memory = memory;
	}

	public boolean isAccessChecked() {
		return accessChecked;
	}

	public void setAccessChecked(boolean accessChecked) {
		this.accessChecked = accessChecked;
	}

	public int getSlaveId() {
		return slaveId;
	}

	public void setSlaveId(int slaveId) {
		this.slaveId = slaveId;
	}

	/**
	 * Throws NO_PATH_TO_TARGET when the request's id differs from this processor's id, including a
	 * request id of 0 when this processor's id is not 0.
	 */
	protected void checkSlaveId(ModbusRequest req) throws ModbusException {
		if (req.getSlaveId() != slaveId) {
			throw new ModbusException(
				ModbusConstants.NO_PATH_TO_TARGET,
				"Wrong slave id");
		}
	}

	/**
	 * Handles one request: counts it, checks the address and the mode, then dispatches by function
	 * code.
	 */
	public ModbusResponse sendRequest(ModbusRequest req)
		throws ModbusException
	{
		// Counted before any check, so requests meant for other slaves raise the bus count too.
		busMessageCount++;
		int slaveId = req.getSlaveId();
		// Id 0 skips the check here; a wrong id throws before the try block, so it raises neither
		// exceptionCount nor the event counter.
		if (slaveId != 0x00) {
			checkSlaveId(req);
		}

		slaveMessageCount++;
		// Requests sent to id 0 are counted as needing no response.
		if (slaveId == 0x00)
			noResponseCount++;

		commEventCounter++;

		int fnCode = req.getFunctionCode();
		// Only diagnostics get through in listen-only mode; this throw comes before the try block,
		// so the event-counter bump stays and no exception is counted.
		if (forcedListenOnly) {
			if (fnCode != ModbusConstants.DIAGNOSTICS) {
				throw new ModbusException(
					ModbusConstants.TARGET_DEVICE_FAILED,
					"In listen-only mode");
			}
		}

		// Each handler either returns a finished response or throws into the catch below.
		try {
			switch (fnCode) {
				case ModbusConstants.READ_DISCRETE_INPUTS:
					return readDiscreteInputs(req);

				case ModbusConstants.READ_INPUT_REGISTERS:
					return readInputRegisters(req);

				case ModbusConstants.READ_COILS:
					return readCoils(req);

				case ModbusConstants.READ_HOLDING_REGISTERS:
					return readHoldingRegisters(req);

				case ModbusConstants.WRITE_MULTIPLE_COILS:
					return writeMultipleCoils(req);

				case ModbusConstants.WRITE_MULTIPLE_REGISTERS:
					return writeMultipleRegisters(req);

				case ModbusConstants.READ_EXCEPTION_STATUS:
					return readExceptionStatus(req);

				case ModbusConstants.GET_COMM_EVENT_COUNTER:
					return getCommEventCounter(req);

				case ModbusConstants.REPORT_SLAVE_ID:
					return reportServerId(req);

				case ModbusConstants.DIAGNOSTICS:
					return handleDiagnostics(req);

				case ModbusConstants.READ_WRITE_MULTIPLE_REGISTERS:
					return readWriteMultipleRegisters(req);

				case ModbusConstants.MASK_WRITE_REGISTER:
					return maskWriteRegister(req);

				case ModbusConstants.WRITE_SINGLE_REGISTER:
					return writeSingleRegister(req);

				case ModbusConstants.WRITE_SINGLE_COIL:
					return writeSingleCoil(req);

				// Unknown function codes reach the catch like any handler failure.
				default:
					throw new ModbusException(
						ModbusConstants.ILLEGAL_FUNCTION,
						"Function not supported");
			}
		} catch (ModbusException ex) {
			// Failed requests do not count as communication events.
			commEventCounter--;
			// In listen-only mode, any failure is rethrown as TARGET_DEVICE_FAILED in place of its
			// own code, and exceptionCount is not raised; a force-listen-only request therefore
			// ends here once its handler has set the flag.
			if (forcedListenOnly) {
				throw new ModbusException(
					ModbusConstants.TARGET_DEVICE_FAILED,
					"In listen-only mode");
			}
			// Outside listen-only mode the original exception, with its own code, goes to the
			// caller after being counted.
			exceptionCount++;
			throw ex;
		}
	}

	/**
	 * The body is a start address and a register count, two bytes each; the response is one byte
	 * count followed by the register bytes.
	 */
	private ModbusResponse readHoldingRegisters(ModbusRequest req)
		throws ModbusException {
		// The id is checked again here, so a broadcast read with id 0 fails unless this
		// processor's id is also 0.
		checkSlaveId(req);
		if (req.getLength() != 4)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request length");
		int first = req.readUnsignedShort(0);
		int count = req.readUnsignedShort(2);
		// The count is limited to 1 through 127 registers.
		if (count < 1 || count > 127)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Invalid count");
		// The register count goes through countValues before toBytes, so the response size comes
		// from the store's serialized bytes, not from count times two.
		int ix = memory.getHoldingRegisterAddress(first);
		byte[] value = memory.toBytes(ix, memory.countValues(ix, count));
		ModbusResponse rsp = req.newResponse();
		rsp.writeByte((byte) value.length);
		rsp.writeBytes(value);
		return rsp;
	}

	/**
	 * Same layout, limits and id check as readHoldingRegisters, but the address is mapped through
	 * the input register space.
	 */
	private ModbusResponse readInputRegisters(ModbusRequest req)
		throws ModbusException {
		checkSlaveId(req);
		if (req.getLength() != 4)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request length");
		int first = req.readUnsignedShort(0);
		int count = req.readUnsignedShort(2);
		if (count < 1 || count > 127)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Invalid count");
		int ix = memory.getInputRegisterAddress(first);
		byte[] value = memory.toBytes(ix, memory.countValues(ix, count));
		ModbusResponse rsp = req.newResponse();
		rsp.writeByte((byte) value.length);
		rsp.writeBytes(value);
		return rsp;
	}

	/**
	 * The body is start, count, a one-byte byte count, then the data; the length must be 5 plus
	 * the byte count, so 2 registers carrying 4 data bytes make 9. Unlike the read handlers, it
	 * makes no id check, so a broadcast write is applied.
	 */
	private ModbusResponse writeMultipleRegisters(ModbusRequest req)
		throws ModbusException
	{
		// The five header bytes must be present before they are read.
		if (req.getLength() < 5)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request length");
		int first = req.readUnsignedShort(0);
		int count = req.readUnsignedShort(2);
		if (count < 1 || count > 127)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Invalid count");
		if (req.getLength() != 5 + req.readUnsignedByte(4))
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request byte count");
		byte[] value = req.readBytes(5, req.getLength() - 5);
		// writeValues checks the data size against the store and applies access checking before it
		// writes.
		writeValues(memory.getHoldingRegisterAddress(first), count, value);
		// The response echoes the start address and the count.
		ModbusResponse rsp = req.newResponse();
		rsp.writeShort(first);
		rsp.writeShort(count);
		return rsp;
	}

	/**
	 * Writes the values that count registers from ix hold, once the bytes match them and, when
	 * access is checked, every one of them is writable.
	 */
	protected void writeValues(int ix, int count, byte[] value)
		throws ModbusException
	{
		// The current values are serialized only to learn their byte size; a size mismatch means
		// the request carries the wrong number of data bytes.
		int cnt = memory.countValues(ix, count);
		if (memory.toBytes(ix, cnt).length != value.length)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request byte count");
		// Writability is checked over the whole range before anything is written.
		if (!accessChecked || memory.isRangeWritable(ix, cnt)) {
			memory.fromBytes(value, ix, cnt);
		} else {
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_ADDRESS, "Not writable");
		}
	}

	/**
	 * Takes an address and a data tail that follows it; the tail must be as long as the one store
	 * value at that address, so a 2-byte value needs a 4-byte request.
	 */
	private ModbusResponse writeSingleRegister(ModbusRequest req)
		throws ModbusException {
		if (req.getLength() < 4)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request length");
		int first = req.readUnsignedShort(0);
		byte[] data = req.readBytes(2, req.getLength() - 2);
		int ix = memory.getHoldingRegisterAddress(first);
		// The single value is serialized only to compare its byte size with the data.
		if (memory.toBytes(ix, 1).length != data.length)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request length");
		if (!accessChecked || memory.isRangeWritable(ix, 1)) {
			memory.fromBytes(data, ix, 1);
		} else {
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_ADDRESS, "Not writable");
		}
		// The response echoes the address and the data bytes as sent.
		ModbusResponse rsp = req.newResponse();
		rsp.writeShort(first);
		rsp.writeBytes(data);
		return rsp;
	}

	/**
	 * Applies (value AND andMask) OR (orMask AND NOT andMask) to one integer store value; for
	 * example, value 0x12 with and 0xF2 and or 0x25 gives 0x12 | 0x05 = 0x17.
	 */
	private ModbusResponse maskWriteRegister(ModbusRequest req)
		throws ModbusException
	{
		if (req.getLength() < 4)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request length");
		int ref = req.readUnsignedShort(0);
		int ix = memory.getHoldingRegisterAddress(ref);
		if (accessChecked && !memory.isRangeWritable(ix, 1))
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_ADDRESS, "Not writable");
		// Bit masks only apply to integer values, so floating-point values are refused.
		if (memory.isFloatingPoint(ix))
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_ADDRESS, "Can't mask float value");
		// vsize is taken as the value's byte size: the two masks take vsize bytes each, so a
		// 2-byte value needs a 6-byte request.
		int vsize = memory.getValueSize(ix);
		if (req.getLength() != 2 + vsize * 2)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request length");
		byte[] data = req.readBytes(2, vsize * 2);
		long andMask = memory.decodeLong(vsize, data, 0);
		long orMask = memory.decodeLong(vsize, data, vsize);
		// Read, combine and write back one value in place.
		long value = memory.getLongValue(ix);
		value = (value & andMask) | (orMask & ~andMask);
		memory.setLongValue(ix, value);
		ModbusResponse rsp = req.newResponse();
		rsp.writeShort(ref);
		// decodeLong may have word-swapped data in place: echo the request's own bytes
		rsp.writeBytes(req.readBytes(2, vsize * 2));
		return rsp;
	}

	/**
	 * Reads coilCount bits that may start partway into a store value, packs them into whole bytes,
	 * and returns a byte count followed by those bytes.
	 */
	private ModbusResponse readCoils(ModbusRequest req)
		throws ModbusException {
		// As with the other read handlers, a broadcast id fails here unless this processor's id is
		// 0.
		checkSlaveId(req);
		if (req.getLength() != 4)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request length");
		int first = req.readUnsignedShort(0);
		int coilCount = req.readUnsignedShort(2);
		// 2040 coils fill 255 bytes, the most that the one-byte count in the response can hold.
		if (coilCount < 1 || coilCount > 2040)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Invalid count");

		// Rounds up to whole bytes, so 10 coils need 2 bytes.
		int byteCount = (coilCount + 7) / 8;
		int coilByteCount = memory.getCoilByteCount();
		// A coil address maps to a store reference plus the bit offset where the coil starts.
		RegisterRef ref = memory.getCoilAddress(first);
		int inputRef = ref.getReference();
		int sh = ref.getBit();
		// number of input registers required to represent the coils
		int cnt = (coilCount + sh + coilByteCount * 8 - 1)
			/ (coilByteCount * 8);
		// Worked case: 10 coils from bit 5 with 2-byte coil values give cnt = (10 + 5 + 15) / 16 =
		// 1 value and 2 raw bytes.
		byte[] rawData = memory.toBytes(inputRef, cnt);
		// The store must return exactly coilByteCount bytes per value; anything else rejects the
		// count.
		if (rawData.length != cnt * coilByteCount)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Invalid count");
		// Multi-byte coil values have their word order swapped before the bits are extracted.
		if (memory.hasMultiByteCoils())
			ByteUtils.swapWords(rawData);
		byte[] value = new byte[byteCount];
		ByteUtils.extractBits(value, rawData, sh);
		// The mask keeps only the first coilCount bits, so the unused bits of the last byte are
		// sent as zero.
		byte[] mask = new byte[byteCount];
		ByteUtils.fillMask(mask, coilCount);
		ByteUtils.andInPlace(value, mask);

		ModbusResponse rsp = req.newResponse();
		rsp.writeByte((byte) byteCount);
		rsp.writeBytes(value);
		return rsp;
	}

	/**
	 * Same steps as readCoils, using the discrete input address space and its value size and swap
	 * setting.
	 */
	private ModbusResponse readDiscreteInputs(ModbusRequest req)
			throws ModbusException {
		checkSlaveId(req);
		if (req.getLength() != 4)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request length");
		int first = req.readUnsignedShort(0);
		int coilCount = req.readUnsignedShort(2);
		if (coilCount < 1 || coilCount > 2040)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Invalid count");

		// Rounds up to whole bytes, so 10 inputs need 2 bytes.
		int byteCount = (coilCount + 7) / 8;
		int inputByteCount = memory.getDiscreteInputByteCount();
		RegisterRef ref = memory.getDiscreteInputAddress(first);
		int inputRef = ref.getReference();
		int sh = ref.getBit();
		// number of input registers required to represent the coils
		int cnt = (coilCount + sh + inputByteCount * 8 - 1)
			/ (inputByteCount * 8);
		// Raw bytes of every store value that the input range touches; their length must be
		// inputByteCount per value.
		byte[] rawData = memory.toBytes(inputRef, cnt);
		if (rawData.length != cnt * inputByteCount)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Invalid count");
		if (memory.hasMultiByteDiscreteInputs())
			ByteUtils.swapWords(rawData);
		byte[] value = new byte[byteCount];
		ByteUtils.extractBits(value, rawData, sh);
		byte[] mask = new byte[byteCount];
		ByteUtils.fillMask(mask, coilCount);
		ByteUtils.andInPlace(value, mask);

		ModbusResponse rsp = req.newResponse();
		rsp.writeByte((byte) byteCount);
		rsp.writeBytes(value);
		return rsp;
	}

	/**
	 * Read-modify-write: it lines up the new bits and a write mask at the start bit, then merges
	 * them with the current store bytes so that bits outside the range keep their values.
	 */
	private ModbusResponse writeMultipleCoils(ModbusRequest req)
		throws ModbusException {
		if (req.getLength() < 5)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request length");
		int readAdr = req.readUnsignedShort(0);
		int count = req.readUnsignedShort(2);
		int byteCount = req.readUnsignedByte(4);
		if (count < 1 || count > 2040)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Invalid count");
		// The byte count must match the coil count, so 10 coils need exactly 2 bytes, and the
		// request length must be 5 plus that byte count.
		if (req.getLength() != 5 + byteCount
			|| byteCount != (count + 7) / 8) {
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request length");
		}
		byte[] value = req.readBytes(5, byteCount);

		int coilByteCount = memory.getCoilByteCount();
		RegisterRef ref = memory.getCoilAddress(readAdr);
		int inputRef = ref.getReference();
		int sh = ref.getBit();
		// number of input registers required to represent the coils
		int cnt = (count + sh + coilByteCount * 8 - 1) / (coilByteCount * 8);

		// Access is checked over every store value that the bits touch, before any change.
		if (accessChecked && !memory.isRangeWritable(inputRef, cnt))
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_ADDRESS, "Not writable");

		// Both buffers cover whole store values, so the shifted bits and mask line up with the raw
		// bytes.
		int regByteCount = cnt * coilByteCount;
		byte[] reg = new byte[regByteCount];
		ByteUtils.insertBits(reg, value, sh);
		byte[] mask = new byte[byteCount];
		ByteUtils.fillMask(mask, count);
		byte[] wmask = new byte[regByteCount];
		ByteUtils.insertBits(wmask, mask, sh);
		// New bits and mask get the same word swap, so both match the store's byte order.
		if (memory.hasMultiByteCoils()) {
			ByteUtils.swapWords(reg);
			ByteUtils.swapWords(wmask);
		}

		// Current contents, read so that bits outside the range survive the write.
		byte[] rawData = memory.toBytes(inputRef, cnt);
		if (rawData.length != regByteCount)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Invalid count");

		// Clears the target bits in the current bytes, keeps only the target bits of the new
		// bytes, then combines the two.
		ByteUtils.andNotInPlace(rawData, wmask);
		ByteUtils.andInPlace(reg, wmask);
		ByteUtils.orInPlace(reg, rawData);
		memory.fromBytes(reg, inputRef, cnt);

		// The response echoes the start address and the coil count.
		ModbusResponse rsp = req.newResponse();
		rsp.writeShort(readAdr);
		rsp.writeShort(count);
		return rsp;
	}

	/**
	 * 0xFF00 sets one coil and 0x0000 clears it; any other value is rejected.
	 */
	private ModbusResponse writeSingleCoil(ModbusRequest req)
		throws ModbusException {
		if (req.getLength() != 4)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request length");
		int first = req.readUnsignedShort(0);
		int value = req.readUnsignedShort(2);
		if (value != 0x0000 && value != 0xff00)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Value should be 0000 or FF00");
		boolean b = value == 0xff00;
		int coilByteCount = memory.getCoilByteCount();
		RegisterRef ref = memory.getCoilAddress(first);
		int inputRef = ref.getReference();
		int sh = ref.getBit();

		// Only the one store value that holds the coil is checked for access.
		if (accessChecked && !memory.isRangeWritable(inputRef, 1))
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_ADDRESS, "Not writable");

		// A single set bit shifted to the coil's position within its store value, used as the
		// change mask.
		byte[] mask = new byte[1];
		mask[0] = 0x01;
		byte[] reg = new byte[coilByteCount];
		ByteUtils.insertBits(reg, mask, sh);
		if (memory.hasMultiByteCoils())
			ByteUtils.swapWords(reg);

		// Only the addressed bit changes; the rest of the value is written back as it was.
		byte[] rawData = memory.toBytes(inputRef, 1);
		if (rawData.length != coilByteCount)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE);
		if (b)
			ByteUtils.orInPlace(rawData, reg);
		else
			ByteUtils.andNotInPlace(rawData, reg);
		memory.fromBytes(rawData, inputRef, 1);

		// The response echoes the address and the requested value.
		ModbusResponse rsp = req.newResponse();
		rsp.writeShort(first);
		rsp.writeShort(value);
		return rsp;
	}

	/**
	 * The body is read start, read count, write start, write count, a one-byte byte count, then
	 * the data, so it is at least 9 bytes long.
	 */
	private ModbusResponse readWriteMultipleRegisters(ModbusRequest req)
		throws ModbusException {
		checkSlaveId(req);
		if (req.getLength() < 9)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request length");

		int readAdr = req.readUnsignedShort(0);
		int readCount = req.readUnsignedShort(2);
		if (readCount < 1 || readCount > 127)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Invalid read count");

		int writeAdr = req.readUnsignedShort(4);
		int writeCount = req.readUnsignedShort(6);
		if (writeCount < 1 || writeCount > 127)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Invalid write count");

		int byteCount = req.readUnsignedByte(8);
		// The length must be exactly 9 plus the byte count, so 2 registers written with 4 bytes
		// make 13.
		if (req.getLength() != byteCount + 9)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request length");
		byte[] value = req.readBytes(9, byteCount);

		// A failed write throws before anything is read, so no partial response is built.
		writeValues(memory.getHoldingRegisterAddress(writeAdr), writeCount, value);

		// the write comes first, so the read returns the values just written
		int readIx = memory.getHoldingRegisterAddress(readAdr);
		byte[] response = memory.toBytes(
			readIx,
			memory.countValues(readIx, readCount));

		ModbusResponse rsp = req.newResponse();
		rsp.writeByte((byte) response.length);
		rsp.writeBytes(response);
		return rsp;
	}

	/**
	 * Returns the first byte of the store value that holds coil 0, after the word swap used for
	 * multi-byte coils.
	 */
	private ModbusResponse readExceptionStatus(ModbusRequest req)
		throws ModbusException
	{
		checkSlaveId(req);
		// This function takes no data, so any body is rejected.
		if (req.getLength() != 0)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request length");

		ModbusResponse rsp = req.newResponse();
		int ix = memory.getCoilAddress(0).getReference();
		byte[] bits = memory.toBytes(ix, 1);
		if (memory.hasMultiByteCoils())
			ByteUtils.swapWords(bits);

		rsp.writeByte(bits[0]);
		return rsp;
	}

	private ModbusResponse getCommEventCounter(ModbusRequest req)
		throws ModbusException
	{
		checkSlaveId(req);
		if (req.getLength() != 0)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request length");
		// sendRequest already counted this request; the kept decrement leaves it out, so asking
		// for the counter never raises it. The reply is a zero status word followed by the
		// counter.
		commEventCounter--;
		ModbusResponse rsp = req.newResponse();
		rsp.writeShort(0);
		rsp.writeShort(commEventCounter);
		return rsp;
	}

	private ModbusResponse reportServerId(ModbusRequest req)
		throws ModbusException {
		checkSlaveId(req);
		// This function takes no data, so any body is rejected.
		if (req.getLength() != 0)
			throw new ModbusException(ModbusConstants.ILLEGAL_DATA_VALUE, "Bad request length");
		ModbusResponse rsp = req.newResponse();
		byte[] disp = "Example Devices".getBytes();
		// The byte count covers the id byte, the run indicator and the text, so 15 text bytes give
		// 17.
		rsp.writeByte((byte) (disp.length + 2));
		rsp.writeByte((byte) 0); // not an LMP
		rsp.writeByte((byte) 0xff); // running
		rsp.writeBytes(disp);
		return rsp;
	}

	/**
	 * Sets every counter to zero but leaves the listen-only flag as it is.
	 */
	private void resetCounters() {
		busMessageCount = 0;
		exceptionCount = 0;
		slaveMessageCount = 0;
		noResponseCount = 0;
		commEventCounter = 0;
	}

	/**
	 * The sub-function is in the first two bytes; apart from return-query-data, each sub-function
	 * takes exactly one data word and is answered with the sub-function and a result word.
	 */
	private ModbusResponse handleDiagnostics(ModbusRequest req)
		throws ModbusException {
		checkSlaveId(req);
		if (req.getLength() < 2)
			throw new ModbusException(
				ModbusConstants.ILLEGAL_DATA_VALUE,
				"Bad request length");
		int subFunction = req.readUnsignedShort(0);
		// In listen-only mode every sub-function fails; restart also clears the counters and
		// leaves listen-only mode before it fails, so the next request is served.
		if (forcedListenOnly) {
			if (subFunction == ModbusConstants.RESTART_COMM_OPTION) {
				resetCounters();
				forcedListenOnly = false;
			}
			throw new ModbusException(
					ModbusConstants.TARGET_DEVICE_FAILED,
					"In listen-only mode");
			}
		// Return-query-data echoes the whole body, of any length, including the sub-function word.
		if (subFunction == ModbusConstants.RETURN_QUERY_DATA) {
			// echo
			ModbusResponse rsp = req.newResponse();
			rsp.writeBytes(req.getData());
			return rsp;
		}
		if (req.getLength() != 4)
			throw new ModbusException(
				ModbusConstants.ILLEGAL_DATA_VALUE,
				"Bad request length");
		// This data word is echoed unless the sub-function replaces it with a result.
		int data = req.readUnsignedShort(2);

		switch (subFunction) {
			// Restart outside listen-only mode acts like clearing the counters and echoes the data
			// word.
			case ModbusConstants.RESTART_COMM_OPTION: // restart
			case ModbusConstants.CLEAR_COUNTERS:
				resetCounters();
				break;
			// A fixed zero stands in for the diagnostic register.
			case ModbusConstants.RETURN_DIAGNOSTIC_REGISTER: // Return diagnostic register
				data = 0; // no diag register
				break;
			// Setting the flag and then throwing means this request gets no normal reply; the
			// catch in sendRequest sees the flag and rethrows as TARGET_DEVICE_FAILED.
			case ModbusConstants.FORCE_LISTEN_ONLY_MODE: // Force listen-only
				forcedListenOnly = true;
				throw new ModbusException(
						ModbusConstants.TARGET_DEVICE_FAILED,
						"In listen-only mode");
			case ModbusConstants.RETURN_BUS_MESSAGE_COUNT: // Return bus message count
				data = busMessageCount;
				break;
			// These error counters are not tracked, so each is reported as zero.
			case ModbusConstants.RETURN_BUS_COMM_ERROR_COUNT: // Bus communication error count
			case ModbusConstants.RETURN_SLAVE_NAK_COUNT:
			case ModbusConstants.RETURN_SLAVE_BUSY_COUNT:
			case ModbusConstants.RETURN_BUS_CHAR_OVERRUN_COUNT:
			case ModbusConstants.RETURN_OVERRUN_ERROR_COUNT:
				data = 0;
				break;
			case ModbusConstants.RETURN_BUS_EXCEPTION_COUNT: // Return bus exception error count
				data = exceptionCount;
				break;
			case ModbusConstants.RETURN_SLAVE_MESSAGE_COUNT: // Return slave message count
				data = slaveMessageCount;
				break;
			case ModbusConstants.RETURN_SLAVE_NO_RESPONSE_COUNT: // Return slave no responses
				data = noResponseCount;
				break;
			// Echoes the request's data word unchanged.
			case ModbusConstants.CLEAR_OVERRUN_COUNTER:
				break;
			// Any sub-function not listed fails with ILLEGAL_FUNCTION.
			default:
				throw new ModbusException(
					ModbusConstants.ILLEGAL_FUNCTION,
					"Unknown sub-function");
		}
		ModbusResponse rsp = req.newResponse();
		rsp.writeShort(subFunction);
		rsp.writeShort(data);
		return rsp;
	}

	public void close() {
		// nothing to do
	}
}
