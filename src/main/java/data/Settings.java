/*
 * Holds every program setting in one serializable object, with defaults set by the field
 * initializers. copySettings writes each field into another instance, so a new field must also be
 * added there, or it is lost whenever settings are copied. Setters store what they are given
 * without checking it against the listed choices.
 */
package data;

import java.io.Serializable;

/**
 * The program's settings, saved and loaded as one object.
 */
public class Settings implements Serializable
{
	/**
	 * A fixed ID keeps saved settings loadable after compatible class changes. Changing it makes
	 * earlier saved objects fail to deserialize.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * On deserialization these initializers do not run, so a field missing from an older saved
	 * object comes back as 0, false or null, not as the default shown here.
	 */
	private int slaveId = 1;
	private double cycleTime = 1.0;
	private boolean tracing = false;
	private String interfaceType = "Socket";		// "Socket" or "Serial"
	private String protocol = "TCP";			// "TCP", "RTU" or "ASCII"
	private String host = "";					// empty for all interfaces
	/**
	 * 502 is the registered Modbus TCP port.
	 */
	private int port = 502;
	private String portName = "";
	/**
	 * The serial line parameters are kept as text, not as numbers.
	 */
	private String baudRate = "9600";
	private String parity = "None";
	private String dataBits = "8";
	private String stopBits = "1";
	private String rtsMode = "High";			// "High", "Flow Control" or "RS485"
	/**
	 * Each table has a base address and an entry count. Holding and input registers default to
	 * 65536 entries from 0, covering addresses 0 to 65535, while coils and discrete inputs default
	 * to none.
	 */
	private int holdingBase = 0;
	private int holdingSize = 65536;
	private int inputBase = 0;
	private int inputSize = 65536;
	private int coilBase = 0;
	private int coilSize = 0;
	private int discreteBase = 0;
	private int discreteSize = 0;
	/**
	 * Byte and word order flags. AddRegistersDialog reads wordRegisters to step addresses by
	 * 16-bit words instead of one per register.
	 */
	private boolean swapBytes = false;
	private boolean littleEndian = false;
	private boolean wordRegisters = false;
	private boolean wordCount = false;

	/**
	 * The defaults come from the field initializers, so nothing is set here.
	 */
	public Settings()
	{
	}

	/**
	 * Copies every setting into target and returns it.
	 */
	public Settings copySettings(Settings target)
	{
		// Strings are copied by reference, which shares no changeable state because String is
		// immutable.
		target.slaveId = slaveId;
		target.cycleTime = cycleTime;
		target.tracing = tracing;
		target.interfaceType = interfaceType;
		target.protocol = protocol;
		target.host = host;
		target.port = port;
		target.portName = portName;
		target.baudRate = baudRate;
		target.parity = parity;
		target.dataBits = dataBits;
		target.stopBits = stopBits;
		target.rtsMode = rtsMode;
		target.holdingBase = holdingBase;
		target.holdingSize = holdingSize;
		target.inputBase = inputBase;
		target.inputSize = inputSize;
		target.coilBase = coilBase;
		target.coilSize = coilSize;
		target.discreteBase = discreteBase;
		target.discreteSize = discreteSize;
		target.swapBytes = swapBytes;
		target.littleEndian = littleEndian;
		target.wordRegisters = wordRegisters;
		target.wordCount = wordCount;
		// Returning the target allows a call such as copySettings(new Settings()) to be used
		// directly as a value.
		return target;
	}

	public int getSlaveId() { return slaveId; }
	public void setSlaveId(int slaveId) { this.slaveId = slaveId; }

	public double getCycleTime() { return cycleTime; }
	public void setCycleTime(double cycleTime) { this.cycleTime = cycleTime; }

	public boolean isTracing() { return tracing; }
	public void setTracing(boolean tracing) { this.tracing = tracing; }

	public String getInterfaceType() { return interfaceType; }
	/**
	 * InterfaceDialog passes its combo box item here unchanged.
	 */
	public void setInterfaceType(String interfaceType) { this.interfaceType = interfaceType; }

	public String getProtocol() { return protocol; }
	public void setProtocol(String protocol) { this.protocol = protocol; }

	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }

	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }

	public String getPortName() { return portName; }
	public void setPortName(String portName) { this.portName = portName; }

	public String getBaudRate() { return baudRate; }
	public void setBaudRate(String baudRate) { this.baudRate = baudRate; }

	public String getParity() { return parity; }
	public void setParity(String parity) { this.parity = parity; }

	public String getDataBits() { return dataBits; }
	public void setDataBits(String dataBits) { this.dataBits = dataBits; }

	public String getStopBits() { return stopBits; }
	public void setStopBits(String stopBits) { this.stopBits = stopBits; }

	public String getRtsMode() { return rtsMode; }
	public void setRtsMode(String rtsMode) { this.rtsMode = rtsMode; }

	public int getHoldingBase() { return holdingBase; }
	public void setHoldingBase(int holdingBase) { this.holdingBase = holdingBase; }

	public int getHoldingSize() { return holdingSize; }
	public void setHoldingSize(int holdingSize) { this.holdingSize = holdingSize; }

	public int getInputBase() { return inputBase; }
	public void setInputBase(int inputBase) { this.inputBase = inputBase; }

	public int getInputSize() { return inputSize; }
	public void setInputSize(int inputSize) { this.inputSize = inputSize; }

	public int getCoilBase() { return coilBase; }
	public void setCoilBase(int coilBase) { this.coilBase = coilBase; }

	public int getCoilSize() { return coilSize; }
	public void setCoilSize(int coilSize) { this.coilSize = coilSize; }

	public int getDiscreteBase() { return discreteBase; }
	public void setDiscreteBase(int discreteBase) { this.discreteBase = discreteBase; }

	public int getDiscreteSize() { return discreteSize; }
	public void setDiscreteSize(int discreteSize) { this.discreteSize = discreteSize; }

	public boolean isSwapBytes() { return swapBytes; }
	public void setSwapBytes(boolean swapBytes) { this.swapBytes = swapBytes; }

	public boolean isLittleEndian() { return littleEndian; }
	public void setLittleEndian(boolean littleEndian) { this.littleEndian = littleEndian; }

	public boolean isWordRegisters() { return wordRegisters; }
	public void setWordRegisters(boolean wordRegisters) { this.wordRegisters = wordRegisters; }

	public boolean isWordCount() { return wordCount; }
	public void setWordCount(boolean wordCount) { this.wordCount = wordCount; }
}
