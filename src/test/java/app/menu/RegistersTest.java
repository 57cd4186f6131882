/*
 * Drives the register features through the running GUI: the Edit menu's add and delete dialogs,
 * the register table's cells, and the File menu's saving and loading of register sets. Each test
 * starts the frame with start, acts through menus, dialogs and calls on the EDT, then waits on or
 * inspects the static Data store. The static helpers add, addInt16, edit, cell and loadRegisters
 * are shared with SettingsTest and SerialSlaveTest. Actions reach Data asynchronously, so a check
 * after an action waits with waitUntil or first reads the resulting dialog through answer.
 */
package app.menu;

import static app.menu.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import data.Data;
import data.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegistersTest
{
    /**
     * Title passed to answer for the application's error dialogs.
     */
    static final String ERROR = "ModSlaveSim: Error";

    /**
     * JUnit gives each test a new temporary directory for the register and settings files it
     * saves.
     */
    @TempDir
    File dir;

    @BeforeEach
    void setUp() throws Exception
    {
        // The tests then expect an empty register set, e.g. Data.size() == 2 right after a first
        // add of two.
        start();
    }

    /** Edit > Add slave registers with the given fields. */
    static void add(String address, String count, String type, String radix, String value) throws Exception
    {
        menu("Edit", "Add slave registers");
        dialog("Add Slave Registers");
        AddRegistersDialog add = MainFrame.getAddRegistersDialog();
        // Dialog fields are set on the EDT; type and radix are picked by their display text, such
        // as "Integer 16-bit" and "10".
        onEdt(() -> {
            add.addressField.setText(address);
            add.countField.setText(count);
            add.typeBox.setSelectedItem(type);
            add.radixBox.setSelectedItem(radix);
            add.valueField.setText(value);
        });
        click(add.addButton);
    }

    static void addInt16(String address, String count) throws Exception
    {
        add(address, count, "Integer 16-bit", "10", "0");
        int size = Data.size();
        // Waits for the store to grow by the parsed count, e.g. from 0 to 2 when count is "2";
        // count must parse as an int.
        waitUntil("registers added", () -> Data.size() == size + Integer.parseInt(count));
    }

    /** Edits a table cell as the table does when an edit ends. */
    static void edit(Object value, int row, int column)
    {
        // invokeLater returns at once, so callers wait on Data for the result. Queued edits run in
        // order, so waiting for the last one also covers the earlier ones.
        javax.swing.SwingUtilities.invokeLater(() -> MainFrame.getRegisterTable().setValueAt(value, row, column));
    }

    static Object cell(int row, int column) throws Exception
    {
        // Goes through the table's getValueAt, so the result is the shown text, such as "ffff",
        // rather than the stored number.
        return get(() -> MainFrame.getRegisterTable().getValueAt(row, column));
    }

    @Test
    void addAppearsInTheTableInAddressOrder() throws Exception
    {
        // Added out of address order: 103-104 first, then 100-102 as int32, which take one address
        // each without word registers.
        add("103", "2", "Integer 16-bit", "10", "7");
        waitUntil("2 registers", () -> Data.size() == 2);
        add("100", "3", "Integer 32-bit", "16", "ffff");
        waitUntil("5 registers", () -> Data.size() == 5);
        // Rows follow address order. Row 0 is 100, with value text "ffff" in column 2 and type
        // "int32" in column 3, and row 4 is 104 showing "7".
        assertArrayEquals(new int[] {100, 101, 102, 103, 104}, Data.getAddresses());
        assertEquals(5, get(() -> MainFrame.getRegisterTable().getRowCount()));
        assertEquals("ffff", cell(0, 2));
        assertEquals("int32", cell(0, 3));
        assertEquals("7", cell(4, 2));
    }

    @Test
    void addRefusesUsedAddressesAddressesOutsideEverySpaceAndValuesThatDoNotFit() throws Exception
    {
        addInt16("100", "2");
        // 99 with count 2 spans 99 and 100, so it clashes with the existing 100.
        add("99", "2", "Integer 16-bit", "10", "0");
        assertEquals("Address 100 is already used", answer(ERROR, "OK"));
        // 70000 lies past the default holding and input spaces, which hold 65536 addresses from
        // base 0.
        add("70000", "1", "Integer 16-bit", "10", "0");
        assertEquals("Address 70000 is not in any address space", answer(ERROR, "OK"));
        // 40000 in decimal and 10000 in hex (65536, one past 0xffff) both fall outside int16, so
        // both are refused with the range message.
        add("200", "1", "Integer 16-bit", "10", "40000");
        assertTrue(answer(ERROR, "OK").contains("selected Radix and range"));
        add("200", "1", "Integer 16-bit", "16", "10000");
        assertTrue(answer(ERROR, "OK").contains("selected Radix and range"));
        // None of the refused adds reached the store.
        assertEquals(2, Data.size());

        // with word registers an int32 takes two addresses
        MainFrame.getSettings().setWordRegisters(true);
        // Makes the data model use the flag that was set directly on Settings.
        applySettings();
        add("300", "2", "Integer 32-bit", "10", "0");
        waitUntil("int32 registers", () -> Data.size() == 4);
        // Two int32 at 300 take 300-301 and 302-303, so the second one starts at 302.
        assertArrayEquals(new int[] {100, 101, 300, 302}, Data.getAddresses());
        // A single int32 at 99 now covers 99 and 100.
        add("99", "1", "Integer 32-bit", "10", "0");
        assertEquals("Address 100 is already used", answer(ERROR, "OK"));
        // 303 falls inside the int32 at 302, so the error names both addresses.
        add("303", "1", "Integer 16-bit", "10", "0");
        assertEquals("Registers 302 and 303 overlap", answer(ERROR, "OK"));
    }

    @Test
    void deleteByAddressOrName() throws Exception
    {
        menu("Edit", "Delete a slave register");
        // With no registers the menu shows a notice instead of the dialog; its text starts with
        // spaces.
        assertEquals("      No register to delete", answer("Delete a Register", "OK"));

        addInt16("100", "3");
        // Row 1 is address 101, so the name "pump" later selects 101.
        edit("pump", 1, 1);
        waitUntil("name", () -> "pump".equals(Data.getRegister(1).getLabel()));
        DeleteRegisterDialog delete = MainFrame.getDeleteRegisterDialog();

        menu("Edit", "Delete a slave register");
        dialog("Delete a Register");
        // The field takes either an address or a register name, and each delete is confirmed with
        // the address in brackets.
        onEdt(() -> delete.addressField.setText("100"));
        click(delete.deleteButton);
        assertEquals("Deleting register [100] now? ", answer("Delete a Register", "Yes"));
        onEdt(() -> delete.addressField.setText("pump"));
        click(delete.deleteButton);
        assertEquals("Deleting register [101] now? ", answer("Delete a Register", "Yes"));
        // Only 102 is left after deleting 100 by address and 101 by name.
        assertArrayEquals(new int[] {102}, Data.getAddresses());

        // An unknown address and an unknown name each give their own error text and delete
        // nothing.
        onEdt(() -> delete.addressField.setText("7"));
        click(delete.deleteButton);
        assertEquals("No register at address [7]", answer(ERROR, "OK"));
        onEdt(() -> delete.addressField.setText("valve"));
        click(delete.deleteButton);
        assertEquals("No Register called [valve]", answer(ERROR, "OK"));
        assertEquals(1, Data.size());
    }

    @Test
    void deleteAllAfterConfirmation() throws Exception
    {
        addInt16("100", "3");
        menu("Edit", "Delete All");
        // Declining keeps all three registers.
        answer("Delete All Registers", "No");
        assertEquals(3, Data.size());
        menu("Edit", "Delete All");
        assertEquals("Are you sure you want to delete all registers?", answer("Delete All Registers", "Yes"));
        waitUntil("no registers", () -> Data.size() == 0);
        assertEquals(0, get(() -> MainFrame.getRegisterTable().getRowCount()));
    }

    @Test
    void tableCellsEditNameValueTypeRadixAndWrite() throws Exception
    {
        addInt16("100", "2");
        // The name edit is queued before the value edit, so once the value shows -5 the name is in
        // place too.
        edit("level", 0, 1);
        edit("-5", 0, 2);
        waitUntil("value", () -> Data.getRegister(0).getValue() == -5);
        assertEquals("level", cell(0, 1));
        // Radix 16 shows -5 as its 16-bit two's complement: 65536 - 5 = 65531 = 0xfffb.
        edit("16", 0, 4);
        waitUntil("radix", () -> "16".equals(Data.getRegister(0).getRadix()));
        assertEquals("fffb", cell(0, 2));
        // In radix 16 the text is read as hex, so "7fff" stores 32767.
        edit("7fff", 0, 2);
        waitUntil("hex value", () -> Data.getRegister(0).getValue() == 0x7fff);
        // "zz" is not hex, so the edit is refused and the value stays 0x7fff.
        edit("zz", 0, 2);
        assertTrue(answer(ERROR, "OK").contains("selected Radix and range"));
        assertEquals(0x7fff, Data.getRegister(0).getValue());

        // Row 1 (address 101) becomes float32 to hold 2.5, then goes back to int16.
        edit("float32", 1, 3);
        waitUntil("type", () -> "float32".equals(Data.getRegister(1).getType()));
        edit("2.5", 1, 2);
        waitUntil("float value", () -> Data.getRegister(1).getValue() == 2.5);
        edit("int16", 1, 3);
        waitUntil("int16", () -> "int16".equals(Data.getRegister(1).getType()));

        // with word registers a 32-bit type would overlap the next register
        MainFrame.getSettings().setWordRegisters(true);
        applySettings();
        // At 100 an int32 would need 100-101 and clash with 101, so the type stays int16.
        edit("int32", 0, 3);
        assertEquals("Registers 100 and 101 overlap", answer(ERROR, "OK"));
        assertEquals("int16", Data.getRegister(0).getType());

        // New registers start read-only. Column 5 is the write flag and takes a Boolean, and
        // setting it marks the data as modified.
        assertFalse(Data.getRegister(0).isWritable());
        edit(Boolean.TRUE, 0, 5);
        waitUntil("write flag", () -> Data.getRegister(0).isWritable());
        assertEquals(Boolean.TRUE, cell(0, 5));
        assertTrue(Data.isModified());
    }

    @Test
    void typeChangeIsRefusedWhenTheValueDoesNotFit() throws Exception
    {
        // 1e12 is stored as float64. Changing the type to int32 is refused because the value lies
        // outside that type's range.
        add("100", "1", "Floating-point 64-bit", "10", "1e12");
        waitUntil("register", () -> Data.size() == 1);
        edit("int32", 0, 3);
        assertTrue(answer(ERROR, "OK").contains("adequate\nrange for the Value"));
        assertEquals("float64", Data.getRegister(0).getType());
    }

    @Test
    void saveDeleteAllAndLoadBackTheSameRegisters() throws Exception
    {
        File file = new File(dir, "regs.dat");
        addInt16("100", "5");
        // Register 2 (102) gets an edited value and register 3 (103) an expression set on the EDT,
        // so the round trip covers both.
        edit("42", 2, 2);
        waitUntil("edited", () -> Data.getRegister(2).getValue() == 42);
        onEdt(() -> Data.getRegister(3).setDefaultExpression("[100] + 1"));

        // a cancelled save leaves the registers marked as modified
        menu("File", "Save Registers");
        java.awt.Dialog chooser = dialog("Loading/Saving Registers", javax.swing.JFileChooser.class);
        // The chooser is found inside the dialog and cancelled directly.
        onEdt(() -> find(chooser, javax.swing.JFileChooser.class).get(0).cancelSelection());
        waitUntil("cancelled", () -> !chooser.isShowing());
        assertTrue(get(Data::isModified));

        menu("File", "Save Registers");
        choose("Loading/Saving Registers", file);
        // Both conditions must hold: the file has bytes, and the save has cleared the modified
        // flag.
        waitUntil("saved", () -> file.length() > 0 && !Data.isModified());

        menu("Edit", "Delete All");
        answer("Delete All Registers", "Yes");
        waitUntil("deleted", () -> Data.size() == 0);

        // Loading into an empty table brings back all five addresses, the value 42 and the
        // expression text.
        loadRegisters(file);
        waitUntil("loaded", () -> Data.size() == 5);
        assertArrayEquals(new int[] {100, 101, 102, 103, 104}, Data.getAddresses());
        assertEquals(42, Data.getRegister(2).getValue());
        assertEquals("[100] + 1", Data.getRegister(3).getDefaultExpression());
    }

    /** File > Load registers: the notice before the chooser is closed, then the file chosen. */
    static void loadRegisters(File file) throws Exception
    {
        menu("File", "Load registers");
        java.awt.Dialog notice = Gui.dialog("Loading Registers");
        // The label is awaited so the notice is really shown before it is hidden; hiding it lets
        // the load go on to the file chooser.
        waitUntil("notice", () -> find(notice, javax.swing.JLabel.class).stream()
                                      .anyMatch(label -> "Please select a file".equals(label.getText())));
        onEdt(() -> notice.setVisible(false));
        choose("Loading/Saving Registers", file);
    }

    @Test
    void loadMergesTheFileIntoTheTableAndTheFileWins() throws Exception
    {
        File file = new File(dir, "merge.dat");
        // The file will hold 100 and 101, both with value 9.
        add("100", "2", "Integer 16-bit", "10", "9");
        waitUntil("saved registers", () -> Data.size() == 2);
        menu("File", "Save Registers");
        choose("Loading/Saving Registers", file);
        saved(file);

        menu("Edit", "Delete All");
        answer("Delete All Registers", "Yes");
        // The table then holds 101-103 with value 1, so it shares 101 with the file.
        add("101", "3", "Integer 16-bit", "10", "1");
        waitUntil("table registers", () -> Data.size() == 3);

        loadRegisters(file);
        // Four addresses are expected: 100 from the file, 101 from both, and 102-103 from the
        // table. The load has ended once the notice is gone.
        waitUntil("merged", () -> Data.size() == 4 && !showing("Loading Registers"));
        assertArrayEquals(new int[] {100, 101, 102, 103}, Data.getAddresses());
        // Index 1 is 101, which is in both, and holds the file's 9. Index 2 is 102, which is only
        // in the table, and keeps 1.
        assertEquals(9, Data.getRegister(1).getValue());
        assertEquals(1, Data.getRegister(2).getValue());
    }

    @Test
    void loadRestoresThePreviousRegistersOnABadFileOrADeclinedInconsistentSet() throws Exception
    {
        File bad = new File(dir, "settings.dat");
        // A serialized Settings object is a valid Java object stream but not a register file, so
        // loading it fails with the F2 format error.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(bad)))
        {
            out.writeObject(new Settings());
        }
        addInt16("100", "2");

        loadRegisters(bad);
        assertTrue(answer("Loading Registers from File", "OK").startsWith("F2: Incorrect file format: "));
        // After the error the two earlier registers are back in the store.
        waitUntil("restored", () -> Data.size() == 2 && !showing("Loading Registers"));
        assertArrayEquals(new int[] {100, 101}, Data.getAddresses());

        // a saved register at 300, then register spaces that end at 200: the set is inconsistent
        File far = new File(dir, "far.dat");
        // Cleared on the EDT so the next add starts from an empty store.
        onEdt(() -> Data.clearRegisters());
        addInt16("300", "1");
        menu("File", "Save Registers");
        choose("Loading/Saving Registers", far);
        saved(far);
        onEdt(() -> Data.clearRegisters());
        addInt16("100", "2");
        MainFrame.getSettings().setHoldingSize(200);
        MainFrame.getSettings().setInputSize(200);
        // Makes the model use the smaller sizes; 100 and 101 still fit, but the file's 300 does
        // not.
        applySettings();

        loadRegisters(far);
        // Answering No to the consistency question abandons the load, so the two previous
        // registers return.
        assertEquals("Address 300 is not in any address space. Continue?", answer(ERROR, "No"));
        waitUntil("restored", () -> Data.size() == 2 && !showing("Loading Registers"));
        assertArrayEquals(new int[] {100, 101}, Data.getAddresses());
    }
}
