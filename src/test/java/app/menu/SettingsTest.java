/*
 * Checks the Settings menu dialogs and the round trip of settings files through the running frame.
 * Each test starts the frame, edits dialog fields on the EDT, presses the dialog's close or OK
 * button, and then reads Settings, the data model's address spaces and flags, or an error dialog
 * through answer. A rejected value keeps the dialog open and the old settings. An accepted value
 * reaches Settings and, as each test checks, the Modbus slave, the trace log or the data model.
 * settings() and spaces() fetch through MainFrame on every call, since one test calls start() a
 * second time.
 */
package app.menu;

import static app.menu.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import app.util.Priority;
import data.Data;
import data.Settings;
import modbus.protocol.AddressSpaceSet;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest
{
    static final String ERROR = "ModSlaveSim: Error";

    @TempDir
    File dir;

    @BeforeEach
    void setUp() throws Exception
    {
        start();
    }

    static Settings settings()
    {
        return MainFrame.getSettings();
    }

    static AddressSpaceSet spaces()
    {
        return MainFrame.getDataModel().getAddressSpaces();
    }

    @Test
    void generalChecksSlaveIdAndCycleTimeAndSetsTracing() throws Exception
    {
        menu("Settings", "General");
        dialog("General Settings");
        SettingsDialog general = MainFrame.getSettingsDialog();
        // Out of range, zero, non-numeric and 40000 all give the same message; the bad value
        // serves as the assertion message.
        for (String bad : new String[] {"300", "0", "x", "40000"})
        {
            onEdt(() -> general.slaveIdField.setText(bad));
            click(general.closeButton);
            assertEquals("Slave id: number required in range 1-255", answer(ERROR, "OK"), bad);
        }
        // An empty field has its own message.
        onEdt(() -> general.slaveIdField.setText(""));
        click(general.closeButton);
        assertEquals("Slave id: value missing", answer(ERROR, "OK"));
        // The slave id is made valid so the cycle time is the next check to fail.
        onEdt(() -> general.slaveIdField.setText("7"));
        onEdt(() -> general.cycleTimeField.setText(""));
        click(general.closeButton);
        assertEquals("CycleTime: value missing", answer(ERROR, "OK"));
        onEdt(() -> general.cycleTimeField.setText("-1"));
        click(general.closeButton);
        assertTrue(answer(ERROR, "OK").startsWith("Cycle Time: Number required in range:"));
        // 0.25 is accepted, and closing stores it along with id 7, which also reaches the Modbus
        // slave.
        onEdt(() -> general.cycleTimeField.setText("0.25"));
        click(general.closeButton);
        waitUntil("closed", () -> !general.isShowing());
        assertEquals(7, settings().getSlaveId());
        assertEquals(7, MainFrame.getModbusSlave().getSlaveId());
        assertEquals(0.25, settings().getCycleTime());

        // With tracing off the trace log stays at ERROR; ticking the box sets INFO and unticking
        // it goes back.
        assertSame(Priority.ERROR, MainFrame.getTraceLog().getPriority());
        onEdt(general.traceCheckBox::doClick);
        assertTrue(settings().isTracing());
        assertSame(Priority.INFO, MainFrame.getTraceLog().getPriority());
        onEdt(general.traceCheckBox::doClick);
        assertSame(Priority.ERROR, MainFrame.getTraceLog().getPriority());
    }

    @Test
    void addressMappingAppliesBasesAndSizesOrRestoresThem() throws Exception
    {
        menu("Settings", "Address Mapping");
        dialog("Address Mapping Settings");
        AddressMappingDialog mapping = MainFrame.getAddressMappingDialog();
        // OK without an edit keeps every base and size
        click(mapping.okButton);
        waitUntil("closed", () -> !mapping.isShowing());
        assertEquals(0, settings().getHoldingBase());
        assertEquals(65536, settings().getHoldingSize());
        // The input space also keeps 65536 addresses.
        assertEquals(65536, spaces().getInputRegisters().getCount());

        menu("Settings", "Address Mapping");
        dialog("Address Mapping Settings");
        // Holding becomes 1000-1099 and input gets size 0. Coils start at 2000 with 32 addresses,
        // and byte swapping is switched on.
        onEdt(() -> {
            mapping.holdingRow.getBaseField().setText("1000");
            mapping.holdingRow.getCountField().setText("100");
            mapping.inputRow.getCountField().setText("0");
            mapping.coilRow.getBaseField().setText("2000");
            mapping.coilRow.getCountField().setText("32");
            mapping.swapBytesBox.setSelected(true);
        });
        click(mapping.okButton);
        waitUntil("closed", () -> !mapping.isShowing());
        assertEquals(1000, spaces().getHoldingRegisters().getBase());
        assertEquals(100, spaces().getHoldingRegisters().getCount());
        assertEquals(0, spaces().getInputRegisters().getCount());
        assertEquals(2000, spaces().getCoils().getBase());
        assertEquals(32, spaces().getCoils().getCount());
        assertTrue(spaces().isSwapBytes());

        // 1010 lies inside 1000-1099.
        RegistersTest.addInt16("1010", "1");
        menu("Settings", "Address Mapping");
        dialog("Address Mapping Settings");
        // Base 1020 would cover 1020-1119 and leave 1010 out. OK is refused, the stored base and
        // the space both stay at 1000, and the dialog stays open.
        onEdt(() -> mapping.holdingRow.getBaseField().setText("1020"));
        click(mapping.okButton);
        assertEquals("Address 1010 is not in any address space", answer(ERROR, "OK"));
        assertEquals(1000, settings().getHoldingBase());
        assertEquals(1000, spaces().getHoldingRegisters().getBase());
        assertTrue(mapping.isShowing());

        // 65537 is one past the 65536 limit; a negative base gets the base message.
        onEdt(() -> mapping.holdingRow.getCountField().setText("65537"));
        click(mapping.okButton);
        assertEquals("Size: value must be a number\n in range 0 - 65536", answer(ERROR, "OK"));
        onEdt(() -> mapping.holdingRow.getBaseField().setText("-1"));
        click(mapping.okButton);
        assertTrue(answer(ERROR, "OK").startsWith("Base: value must be a number"));
    }

    @Test
    void bigValuesApplyAtOnceOrRevertWithTheReason() throws Exception
    {
        // Two int32 at 100 and 101 hold hex 12345678, one address each without word registers.
        RegistersTest.add("100", "2", "Integer 32-bit", "16", "12345678");
        waitUntil("registers", () -> Data.size() == 2);
        menu("Settings", "32/64-bit Values");
        dialog("32/64-bit Value Settings");
        BigValuesDialog big = MainFrame.getBigValuesDialog();

        // Bytes at 100 are 12 34 56 78. With little-endian set the test expects 56 78 12 34: the
        // two 16-bit words swap, and each keeps its own byte order.
        assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78}, MainFrame.getDataModel().toBytes(100, 1));
        click(big.littleEndianBox);
        waitUntil("little-endian", () -> settings().isLittleEndian());
        assertTrue(MainFrame.getDataModel().getFlags().isLittleEndian());
        assertArrayEquals(new byte[] {0x56, 0x78, 0x12, 0x34}, MainFrame.getDataModel().toBytes(100, 1));

        click(big.wordCountBox);
        waitUntil("word count", () -> MainFrame.getDataModel().getFlags().isWordCount());
        // With word count set, two words at 100 count as one value.
        assertEquals(1, MainFrame.getDataModel().countValues(100, 2));

        click(big.wordRegistersBox);
        // With word registers, 100 would need 100-101 and clash with 101. The setting, the box and
        // the model flag all go back to off.
        assertEquals("Registers 100 and 101 overlap", answer(ERROR, "OK"));
        assertFalse(settings().isWordRegisters());
        assertFalse(get(big.wordRegistersBox::isSelected));
        assertFalse(MainFrame.getDataModel().getFlags().isWordRegisters());
    }

    @Test
    void interfaceToMasterChoosesInterfaceAndPacketTypeUnlessConnected() throws Exception
    {
        menu("Settings", "Interface to Master");
        dialog("Interface to Master");
        InterfaceDialog choice = MainFrame.getInterfaceDialog();
        // These combo choices reach Settings at once, with no close needed.
        onEdt(() -> {
            choice.interfaceBox.setSelectedItem("Serial");
            choice.packetBox.setSelectedItem("ASCII");
        });
        assertEquals("Serial", settings().getInterfaceType());
        assertEquals("ASCII", settings().getProtocol());

        // Entering the run state while updating disables both boxes; leaving it re-enables them.
        onEdt(() -> { MainFrame.setUpdating(true); MainFrame.enterRunState(); });
        assertFalse(get(choice.interfaceBox::isEnabled));
        assertFalse(get(choice.packetBox::isEnabled));
        onEdt(() -> { MainFrame.setUpdating(false); MainFrame.updateRunState(); });
        assertTrue(get(choice.interfaceBox::isEnabled));
        assertTrue(get(choice.packetBox::isEnabled));
    }

    @Test
    void socketSettingsCheckThePort() throws Exception
    {
        menu("Settings", "Socket");
        dialog("Socket Settings");
        SocketSettingsDialog socket = MainFrame.getSocketSettingsDialog();
        for (String bad : new String[] {"70000", "0", "port"})
        {
            onEdt(() -> socket.portField.setText(bad));
            click(socket.closeButton);
            // The socket dialog's error title differs in case from ERROR, so it is written out
            // here.
            assertEquals("Port id must be in range 1-65535", answer("ModSlavesim: Error", "OK"), bad);
        }
        onEdt(() -> socket.portField.setText(""));
        click(socket.closeButton);
        assertEquals("Port: value missing", answer("ModSlavesim: Error", "OK"));
        onEdt(() -> {
            // The host is stored trimmed of spaces, and 65535 is the highest port accepted.
            socket.hostField.setText(" 127.0.0.1 ");
            socket.portField.setText("65535");
        });
        click(socket.closeButton);
        waitUntil("closed", () -> !socket.isShowing());
        assertEquals("127.0.0.1", settings().getHost());
        assertEquals(65535, settings().getPort());
    }

    @Test
    void serialSettingsAreStored() throws Exception
    {
        menu("Settings", "Serial");
        dialog("Serial Settings");
        SerialSettingsDialog serial = MainFrame.getSerialSettingsDialog();
        // The values are stored as their combo text, so the getters return strings such as
        // "19200".
        onEdt(() -> {
            serial.portBox.getEditor().setItem("/dev/ttyTest");
            serial.speedBox.setSelectedItem("19200");
            serial.parityBox.setSelectedItem("Even");
            serial.dataBitsBox.setSelectedItem("7");
            serial.stopBitsBox.setSelectedItem("2");
            serial.rtsBox.setSelectedItem("RS485");
        });
        click(serial.closeButton);
        waitUntil("closed", () -> !serial.isShowing());
        assertEquals("/dev/ttyTest", settings().getPortName());
        assertEquals("19200", settings().getBaudRate());
        assertEquals("Even", settings().getParity());
        assertEquals("7", settings().getDataBits());
        assertEquals("2", settings().getStopBits());
        assertEquals("RS485", settings().getRtsMode());
    }

    @Test
    void savedSettingsLoadBackIntoTheDialogsAndTheDataModel() throws Exception
    {
        File file = new File(dir, "settings.dat");
        // Some values are set on Settings directly and others only in dialog fields; the load
        // checks show that both kinds are saved.
        settings().setHoldingBase(500);
        settings().setWordCount(true);
        settings().setProtocol("RTU");
        onEdt(() -> {
            MainFrame.getSettingsDialog().slaveIdField.setText("42");
            MainFrame.getSocketSettingsDialog().portField.setText("1502");
        });
        menu("File", "Save Settings");
        choose("Loading/Saving Settings", file);
        saved(file);

        // A second start brings back slave id 1, so the loaded 42 can be told apart from the old
        // state.
        start();
        assertEquals(1, settings().getSlaveId());
        menu("File", "Load settings");
        choose("Loading/Saving Settings", file);
        // Loading updates Settings, the dialog fields, the holding space base and the model's
        // word-count flag.
        waitUntil("loaded", () -> settings().getSlaveId() == 42);
        assertEquals(1502, settings().getPort());
        assertEquals("RTU", settings().getProtocol());
        assertEquals("42", get(() -> MainFrame.getSettingsDialog().slaveIdField.getText()));
        assertEquals("1502", get(() -> MainFrame.getSocketSettingsDialog().portField.getText()));
        assertEquals("500", get(() -> MainFrame.getAddressMappingDialog().holdingRow.getBaseField().getText()));
        assertTrue(get(MainFrame.getBigValuesDialog().wordCountBox::isSelected));
        assertEquals("RTU", get(() -> MainFrame.getInterfaceDialog().packetBox.getSelectedItem()));
        assertEquals(500, spaces().getHoldingRegisters().getBase());
        assertTrue(MainFrame.getDataModel().getFlags().isWordCount());
    }

    @Test
    void aBadOrInconsistentSettingsFileIsRefusedAndTheOldSettingsKept() throws Exception
    {
        File registers = new File(dir, "registers.dat");
        RegistersTest.addInt16("100", "1");
        menu("File", "Save Registers");
        choose("Loading/Saving Registers", registers);
        saved(registers);
        menu("File", "Load settings");
        // A register file read as settings fails with the F2 format error, and the holding base
        // stays 0.
        choose("Loading/Saving Settings", registers);
        assertTrue(answer("Loading Settings from File", "OK").startsWith("F2: Incorrect file format: "));
        assertEquals(0, settings().getHoldingBase());

        File far = new File(dir, "far.dat");
        settings().setHoldingBase(5000);
        settings().setInputBase(5000);
        menu("File", "Save Settings");
        choose("Loading/Saving Settings", far);
        saved(far);
        // The file has bases of 5000, while memory goes back to 0. Loading would move holding and
        // input to 5000 and leave register 100 outside, so the load is refused and base 0 is kept.
        settings().setHoldingBase(0);
        settings().setInputBase(0);
        menu("File", "Load settings");
        choose("Loading/Saving Settings", far);
        assertEquals("Address 100 is not in any address space", answer(ERROR, "OK"));
        assertEquals(0, settings().getHoldingBase());
        assertEquals(0, spaces().getHoldingRegisters().getBase());
    }
}
