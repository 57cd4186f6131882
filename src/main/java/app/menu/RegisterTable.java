package app.menu;

import data.Data;
import data.Register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Adds some specific behaviour to JTable, to provide specific
 * data entry features. Methods to set up combo boxes
 * for radix and type, a button editor,
 * and starting the statement dialog.
 *
 */

class RegisterTable extends JTable

{	
	/**
	 * This field is static, so every table shares it. Each constructor resets it and
	 * setupButtonEditor replaces it, so the most recently built table's editor is the one kept.
	 */
	static ButtonCellEditor buttonEditor;
	JComboBox radixCombo; // to select decimal, binary, octal or hex representation
	JComboBox typeCombo; // to select int16, int32, float32, float64
	JFrame parent;
	
	RegisterTable(RegisterTableModel model, JFrame parent)
	{
		super(model);
		buttonEditor = null;
		// need reference to parent frame for the statement dialog
		this.parent = parent;
		
		// set type editor
		setupTypeEditor();

		// set radix editor
		setupRadixEditor();
		
		// set button editor
		setupButtonEditor();
		
		// set cell renderers with their tool tips
		setupRenderers();
	} // end RegisterTable
	
	void setupTypeEditor()
	{
		typeCombo = new JComboBox<Object>();
		typeCombo.addItem("int16");
		typeCombo.addItem("int32");
		typeCombo.addItem("float32");
		typeCombo.addItem("float64");
		// The column indexes are fixed: 3 for type, 4 for radix, 6 for the button. They must match
		// RegisterTableModel.
		getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(typeCombo));
	} // end setupTypeEditor()
	
	void setupRadixEditor()
	{
		radixCombo = new JComboBox<Object>();
		radixCombo.addItem("2"); // binary
		radixCombo.addItem("8"); // octal
		radixCombo.addItem("10"); // decimal
		radixCombo.addItem("16"); // hexadecimal
		// Radix values are stored as decimal strings.
		getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(radixCombo));
	} // end setupRadixEditor()
	
	/** set up button editor so that the button in column 6
	 *  opens the statement dialog for the selected register
	 *
	 */
	void setupButtonEditor()
	{
		JButton runButton = new JButton();
		buttonEditor = new ButtonCellEditor(runButton);
		// The editor is registered for every cell of Boolean class, not just column 6.
		setDefaultEditor(Boolean.class, buttonEditor);
		
		// One statement dialog is built per table and stored in MainFrame as the register editor.
		MainFrame.setRegisterEditor(new RegisterEditor(parent, buttonEditor));
		
		runButton.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e)
			{
				int row = getSelectedRow();
				int column = getSelectedColumn();
				
				if (column != 6) return; // only the button column opens the dialog
				// The selected row index is used directly as the index into Data.
				Register r = Data.getRegister(row);
				// The dialog title is built from the register address. For example, address 40
				// gives "Register: [40]".
				MainFrame.getRegisterEditor().showRegister
					(r, 
					new StringBuffer().
					append("Register: [").
					append(Integer.toString(r.getAddress())).
					append("]").
					toString());
				MainFrame.getRegisterEditor().loadRegister(row,column);
				MainFrame.getRegisterEditor().setLocationRelativeTo(parent);
				MainFrame.getRegisterEditor().setVisible(true);
			} // end actionPerformed
		});
	} // end setupButtonEditor()
	
	
	void setupRenderers()
	{
		// set up default renderer
		DefaultTableCellRenderer dtcr = new DefaultTableCellRenderer();
		
		// address
		TableColumn tc = getColumnModel().getColumn(0);
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setToolTipText("Register address (1-2147483647)");
		tc.setCellRenderer(renderer);
		
		// name
		tc = getColumnModel().getColumn(1);
		renderer = new DefaultTableCellRenderer();
		renderer.setToolTipText("Name for register");
		tc.setCellRenderer(renderer);
		
		// value
		tc = getColumnModel().getColumn(2);
		renderer = new DefaultTableCellRenderer();
		renderer.setToolTipText("Register value");
		tc.setCellRenderer(renderer);
		
		// type
		tc = getColumnModel().getColumn(3);
		renderer = new DefaultTableCellRenderer();
		renderer.setToolTipText("Click for types of register");
		tc.setCellRenderer(renderer);
		
		// radix
		tc = getColumnModel().getColumn(4);
		renderer = new DefaultTableCellRenderer();
		renderer.setToolTipText("Click for radix for register");
		tc.setCellRenderer(renderer);
		
		// boolean column
		tc = getColumnModel().getColumn(5);
		tc.setCellRenderer(getDefaultRenderer(Boolean.class));
		
		// button column
		tc = getColumnModel().getColumn(6);
		// The button column is drawn with the Boolean renderer, like column 5.
		tc.setCellRenderer(getDefaultRenderer(Boolean.class));	
		
	} // end setupRenderers()
	
	ButtonCellEditor getButtonEditor() {return buttonEditor;}
}
