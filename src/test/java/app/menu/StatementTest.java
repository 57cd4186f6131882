/*
 * Drives the register table's Statement column through the GUI. Each test starts the program and
 * adds two int16 registers at addresses 1 and 2, which are rows 0 and 1, then types a statement
 * into the editor opened from the cell's button. Stored statements are checked in the data model
 * and in the table, compile problems in the error dialog, and cycling by how register values
 * change while the Cycling box is ticked. The after-each hook unticks Cycling so that a running
 * cycle cannot carry over into the next test.
 */
package app.menu;

import static app.menu.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import data.Data;

import javax.swing.JButton;
import javax.swing.JCheckBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StatementTest
{
    /**
     * Title of the dialog shown when a statement fails to compile; several tests answer it.
     */
    static final String COMPILE = "Statement Compilation Error";

    @BeforeEach
    void setUp() throws Exception
    {
        start();
        RegistersTest.addInt16("1", "2");
    }

    @AfterEach
    void stopCycling() throws Exception
    {
        JCheckBox cycling = box("Cycling");
        if (cycling.isSelected())
            onEdt(cycling::doClick);
    }

    /**
     * Searches the main frame's content pane on the event thread for a checkbox with exactly this
     * text, and returns null when none has it.
     */
    static JCheckBox box(String text) throws Exception
    {
        return get(() -> {
            for (JCheckBox b : find(frame.getContentPane(), JCheckBox.class))
                if (b.getText().equals(text))
                    return b;
            return null;
        });
    }

    /** Clicks the Statement cell of the row and types the statement into the editor. */
    static RegisterEditor editStatement(int row, String statement) throws Exception
    {
        RegisterTable table = MainFrame.getRegisterTable();
        onEdt(() -> {
            // Column 6 is the Statement column; the cell is selected and then put into editing so
            // that its editor component exists.
            table.changeSelection(row, 6, false, false);
            table.editCellAt(row, 6);
        });
        // The cell editor's component is the button that opens the statement dialog; waiting for
        // the dialog title ensures the editor is up before its text is set.
        click((JButton)get(table::getEditorComponent));
        dialog("Add/Change Statement");
        RegisterEditor editor = MainFrame.getRegisterEditor();
        onEdt(() -> editor.statementArea.setText(statement));
        // Pressing OK does not mean the statement was accepted: a compile error keeps the editor
        // open, so callers wait or answer a dialog afterwards.
        click(editor.okButton);
        return editor;
    }

    @Test
    void okStoresTheStatementAndTheCellShowsIt() throws Exception
    {
        RegisterEditor editor = editStatement(1, "[1] * 2 + 1");
        // The test waits for the statement to be stored rather than reading the register at once.
        waitUntil("statement stored", () -> Data.getRegister(1).hasExpression());
        waitUntil("editor closed", () -> !editor.isShowing());
        assertEquals("[1] * 2 + 1", Data.getRegister(1).getDefaultExpression());
        // The Statement cell shows only whether an expression is present, as a Boolean.
        assertEquals(Boolean.TRUE, get(() -> MainFrame.getRegisterTable().getValueAt(1, 6)));
        assertTrue(Data.isModified());

        // the editor shows the stored statement; an empty one clears it
        editStatement(1, "  ");
        // Text of only spaces counts as empty, so the expression is removed and the default reads
        // back as null.
        waitUntil("statement cleared", () -> !Data.getRegister(1).hasExpression());
        assertNull(Data.getRegister(1).getDefaultExpression());
        assertEquals(Boolean.FALSE, get(() -> MainFrame.getRegisterTable().getValueAt(1, 6)));
    }

    @Test
    void aSyntaxErrorIsShownAndTheEditorStaysOpen() throws Exception
    {
        RegisterEditor editor = editStatement(0, "[2] +");
        // The message names the register by its address, so row 0 is [1]; "[2] +" has five
        // characters, so the error is reported at character 6, just past the dangling operator.
        String text = answer(COMPILE, "OK");
        assertTrue(text.startsWith("Register [1]"), text);
        assertTrue(text.contains("Syntax error at character 6"), text);
        assertTrue(editor.isShowing());
        assertFalse(Data.getRegister(0).hasExpression());
    }

    @Test
    void aMissingRegisterAsksWhetherToStore() throws Exception
    {
        RegisterEditor editor = editStatement(0, "[9] + 1");
        assertEquals("No register at address [9]\nDo you still want to store the register?",
                     answer(COMPILE, "No"));
        assertTrue(editor.isShowing());
        assertFalse(Data.getRegister(0).hasExpression());
        // After No the editor stays open with its text, so pressing OK again asks the same
        // question, and Yes stores the statement anyway.
        click(editor.okButton);
        answer(COMPILE, "Yes");
        waitUntil("stored", () -> Data.getRegister(0).hasExpression());
        assertFalse(editor.isShowing());
    }

    @Test
    void cyclingCountsUpAndWrapsAndLocksEditing() throws Exception
    {
        editStatement(0, "if [1] > 10 then 0 else [1] + 1");
        waitUntil("stored", () -> Data.getRegister(0).hasExpression());
        // A 0.1 s cycle time keeps the test short; the value typed into the settings field is the
        // one cycling uses, as the getCycleTime check below confirms.
        onEdt(() -> MainFrame.getSettingsDialog().cycleTimeField.setText("0.1"));

        JCheckBox cycling = box("Cycling");
        click(cycling);
        // Address 1 counts up by one each cycle from 0; at 11 the condition [1] > 10 holds, so the
        // next cycle sets it back to 0.
        waitUntil("11", () -> Data.getRegister(0).getValue() == 11);
        waitUntil("wrap to 0", () -> Data.getRegister(0).getValue() == 0);
        assertEquals(0.1, MainFrame.getSettings().getCycleTime());
        // While cycling, adding registers, storing statements and the first item of menu 1 are all
        // disabled.
        assertFalse(get(() -> MainFrame.getAddRegistersDialog().addButton.isEnabled()));
        assertFalse(get(() -> MainFrame.getRegisterEditor().okButton.isEnabled()));
        assertFalse(get(() -> frame.getJMenuBar().getMenu(1).getItem(0).isEnabled()));

        onEdt(cycling::doClick);
        // The pause lets a cycle already running finish; the value is then sampled 200 ms apart to
        // show that no further cycle runs.
        Thread.sleep(100);
        double stopped = Data.getRegister(0).getValue();
        Thread.sleep(200);
        assertEquals(stopped, Data.getRegister(0).getValue());
        assertTrue(get(() -> MainFrame.getRegisterEditor().okButton.isEnabled()));
        assertTrue(get(() -> frame.getJMenuBar().getMenu(1).getItem(0).isEnabled()));
    }

    @Test
    void cyclingStopsWithTheReasonWhenAStatementReadsAMissingRegister() throws Exception
    {
        RegisterEditor editor = editStatement(0, "[9] + 1");
        answer(COMPILE, "Yes");
        waitUntil("stored", () -> Data.getRegister(0).hasExpression());
        onEdt(() -> MainFrame.getSettingsDialog().cycleTimeField.setText("0.1"));
        click(box("Cycling"));
        // A statement stored despite the missing register fails at run time, which names the
        // register by address and ends cycling.
        String text = answer("ModSlaveSim: Runtime Error", "OK");
        assertEquals("In Statement for register [1]:\n No register at address [9]", text);
        waitUntil("unticked", () -> !MainFrame.isCycling());
        // Once cycling stops, adding registers is enabled again.
        assertTrue(get(() -> MainFrame.getAddRegistersDialog().addButton.isEnabled()));
        // The editor already closed when Yes stored the statement.
        assertFalse(editor.isShowing());
    }

    @Test
    void eachCycleReadsTheValuesFromBeforeIt() throws Exception
    {
        onEdt(() -> Data.getRegister(1).setValue(5));
        editStatement(0, "[2]");
        waitUntil("stored", () -> Data.getRegister(0).hasExpression());
        editStatement(1, "[1] + 1");
        waitUntil("stored", () -> Data.getRegister(1).hasExpression());
        // A 0.5 s cycle time leaves room to observe the first cycle before a second one changes
        // the values again.
        onEdt(() -> MainFrame.getSettingsDialog().cycleTimeField.setText("0.5"));
        click(box("Cycling"));
        // one cycle: [1] takes the old 5 of [2], and [2] the old 0 of [1] plus 1
        waitUntil("first cycle", () -> Data.getRegister(1).getValue() == 1);
        // If the second statement had read the new 5 of [1], [2] would have become 6 rather than
        // 1, so together these checks show that both statements read the values from before the
        // cycle.
        assertEquals(5, Data.getRegister(0).getValue());
    }
}
