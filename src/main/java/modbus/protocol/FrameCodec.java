/*
 * Encodes and decodes frames that use the Modbus TCP header: a two-byte transaction id, a two-byte
 * protocol id of zero, a two-byte length, then the unit id and the function code. sendFrame builds
 * the header and the data in one buffer and writes it with a single call. exchange reads the eight
 * fixed bytes, checks the length, reads the rest, and wraps the data in a request, an exception
 * response or a plain response. Before each exchange, the stored timeout is handed to the
 * transport as its first-byte timeout.
 */
package modbus.protocol;

import app.util.Logger;
import io.transport.Transport;
import java.io.IOException;

public class FrameCodec implements ModbusTransport {
	/**
	 * Default first-byte timeout that exchange passes to the transport.
	 */
	private int timeout = 1000;

	public void sendFrame(Transport transport, ModbusFrame frame)
		throws ModbusException, IOException {
		if (transport == null) {
			throw new ModbusException(
				ModbusConstants.NO_PATH_TO_TARGET,
				"Connection not open");
		}

		byte[] data = frame.getData();

		byte[] pack = new byte[data.length + 8];
		int tid = frame.getTransactionId();
		pack[0] = (byte) (tid >> 8);
		pack[1] = (byte) tid;
		pack[3] = 0;
		pack[2] = 0;
		// The length counts the unit id and function code plus the data, so 4 data bytes give a
		// length of 6.
		int len = data.length + 2;
		pack[4] = (byte) (len >> 8);
		pack[5] = (byte) len;
		pack[6] = (byte) frame.getSlaveId();
		pack[7] = (byte) frame.getFunctionCode();
		System.arraycopy(data, 0, pack, 8, data.length);

		transport.write(pack, 0, data.length + 8);
	}

	public ModbusFrame exchange(
		Transport transport,
		Logger logger,
		boolean request) throws ModbusException, IOException {
		if (transport == null) {
			throw new ModbusException(
				ModbusConstants.NO_PATH_TO_TARGET,
				"Connection not open");
		}
		transport.setFirstByteTimeout(timeout);

		// Room for the 8-byte header plus 256 data bytes, the most that the length check lets
		// through.
		byte[] packet = new byte[6 + 2 + 256];
		int rl = transport.read(packet, 0, 8);
		if (rl < 8) {
			if (rl > 0)
				ModbusFrame.logDiscardedBytes(logger, "Packet too short", packet, 0, rl);
			throw new ModbusException(
				ModbusConstants.TARGET_DEVICE_FAILED,
				"Packet too short: "+rl+" bytes");
		}
		int tid = ((packet[0] & 0xFF) << 8) | (packet[1] & 0xFF);
		int len = ((packet[4] & 0xFF) << 8) | (packet[5] & 0xFF);
		int uid = packet[6] & 0xFF;
		int fc = packet[7] & 0xFF;
		// Rejects any length below 2, which leaves no room for unit id and function code, and any
		// length above 258; for example, a length of 260 would mean 258 data bytes, which the
		// buffer cannot hold.
		if (len < 2 || (len - 2 > 256)) {
			// invalid length- can't continue
			ModbusFrame.logDiscardedBytes(logger, "Invalid length "+len, packet, 0, rl);
			throw new ModbusException(
				ModbusConstants.TARGET_DEVICE_FAILED,
				"Invalid packet length: "+len);
		}
		// A length of exactly 2 means the frame has no data, so no second read is made.
		if (len > 2) {
			rl = transport.read(packet, 8, len - 2);
			if (rl < len - 2) {
				ModbusFrame.logDiscardedBytes(logger, "Incomplete message - "+(rl+2)+" bytes when expecting "+len, packet, 0, 8 + rl);
				throw new ModbusException(
					ModbusConstants.TARGET_DEVICE_FAILED,
					"Incomplete message: "+(rl+2)+" bytes when expecting "+len);
			}
		}
		ModbusFrame frame;
		// An exception response has the top bit of the function code set and its code in the first
		// data byte, for example fc 0x83 with data 0x02; 0x83 with no data falls through to a
		// plain response.
		if (request)
			frame = new ModbusRequest(uid, fc, tid);
		else if ((fc & 0x80) != 0 && len > 2) {
			frame = new ExceptionResponse(uid, fc, tid, packet[8] & 0xFF);
		} else {
			frame = new ModbusResponse(uid, fc, tid);
		}
		// The data is copied in every case, so an exception response also holds its code byte as
		// data.
		frame.writeBytes(packet, 8, len - 2);
		return frame;
	}

	public boolean isTcp() {
		return true;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
