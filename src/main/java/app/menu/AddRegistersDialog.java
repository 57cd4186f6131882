/*
 * A dialog that adds a run of consecutive registers sharing one type, radix and value. Pressing
 * Add reads the form into a prototype Register, checking the address, then the count, then the
 * value, and stopping at the first failure. The data model then checks the whole address range,
 * and only after that are count copies built and handed to Data.addRegisters in one call. stop()
 * greys out the editable fields and Add while the main frame is updating or cycling. The parse
 * helpers share one convention: 0 means success and -1 means failure.
 */
package app.menu;

import data.Data;
import data.Register;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

import model.ExpressionCompiler;
import app.event.ConsistencyException;
import app.ui.ConversionException;
import app.ui.InputException;
import app.ui.MessageDialogs;
import app.ui.RegisterValueParser;
import app.ui.ValidationException;

/** 
Adds a run of slave registers.
*/
public class AddRegistersDialog extends JDialog
{
    /**
     * Title for the error message boxes, fetched once in the constructor and passed to the parse
     * helpers.
     */
    String              errorTitle;
    
    /**
     * Refers to this dialog, so the helpers can pass it as the parent of message boxes and of the
     * value parser.
     */
    AddRegistersDialog      dialog = this;

    // Text fields
    JTextField  addressField;
    JTextField  countField;
    JTextField  valueField;

    // Choices
    JComboBox   typeBox;
    /**
     * The selected radix is stored on the register before the value is parsed, so it decides how
     * the value text is read.
     */
    JComboBox   radixBox;

    // Buttons
    JButton     addButton;

    
    /**
     * Dialog taking the first address, the number of registers, their type, radix and value.
     */
    AddRegistersDialog (JFrame parent)
    {
        super (parent);

        // Read once here, so a later change to the error title does not reach an open dialog.
        errorTitle = MessageDialogs.getErrorTitle();
        
        // Form labels
        JLabel addressLabel;
        JLabel countLabel;
        JLabel typeLabel;
        JLabel radixLabel;
        JLabel valueLabel;

        // Panels
        JPanel infoPanel;
        JPanel labelsPanel;
        JPanel boxesPanel;
        JPanel buttonsPanel; 

        // Buttons
        JButton closeButton;
        JButton helpButton;
        
        // Borders and insets
        Border doubleSpace;
        Border margin;
        Border buttonMargin;
        MatteBorder colorMargin;
        
        setTitle (MainFrame.getAppName() + ": " + "Add Slave Registers");

        // The empty borders only pad; the matte border below paints in the parent's background
        // colour, so the fields get a margin that blends with the frame.
        doubleSpace = BorderFactory.createEmptyBorder (15, 5, 15, 10);
        buttonMargin = BorderFactory.createEmptyBorder (15, 10, 15, 5);
        margin = BorderFactory.createEmptyBorder (10, 10, 10, 20);
        colorMargin = BorderFactory.createMatteBorder
                      (10, 0, 5, 5, parent.getBackground());

        Container content = getContentPane();
        content.setLayout (new BoxLayout (content, BoxLayout.Y_AXIS));

        infoPanel = new JPanel();
        infoPanel.setBorder (doubleSpace);
        infoPanel.setLayout (new BoxLayout (infoPanel, BoxLayout.X_AXIS));
        
        labelsPanel = new JPanel();
        // Five rows match the five controls in boxesPanel, so each label lines up with its
        // control.
        labelsPanel.setLayout (new GridLayout (5, 1));

        addressLabel = new JLabel ("First Address:");
        addressLabel.setToolTipText ("Address of the first register to add");
        countLabel = new JLabel ("Number of Registers:");
        countLabel.setToolTipText ("How many registers to add");
        typeLabel = new JLabel ("Type:");
        typeLabel.setToolTipText ("Type of the registers");
        radixLabel = new JLabel ("Radix:");
        radixLabel.setToolTipText ("Radix the value is shown and entered in");
        valueLabel = new JLabel ("Value:");
        valueLabel.setToolTipText ("Value of each register");

        addressLabel.setBorder (margin);
        countLabel.setBorder (margin);
        typeLabel.setBorder (margin);
        radixLabel.setBorder (margin);
        valueLabel.setBorder (margin);

        labelsPanel.add(addressLabel);
        labelsPanel.add(countLabel);
        labelsPanel.add(typeLabel);
        labelsPanel.add(radixLabel);
        labelsPanel.add(valueLabel);

        boxesPanel = new JPanel();
        boxesPanel.setLayout (new GridLayout (5, 1));

        addressField = new JTextField (15);
        // Count defaults to 1 and value to 0, so entering only an address adds one register
        // holding zero.
        countField = new JTextField ("1", 15);
        String[] types = {"Integer 16-bit", "Integer 32-bit", "Floating-point 32-bit", "Floating-point 64-bit"};
        typeBox = new JComboBox (types);
        String[] radixes = {"2", "8", "10", "16"};
        radixBox = new JComboBox (radixes);
        // Decimal is preselected; without this call the first item, radix 2, would show.
        radixBox.setSelectedItem ("10");
        valueField = new JTextField ("0", 15);

        // CompoundBorder keeps the field's own border inside the added margin instead of replacing
        // it.
        addressField.setBorder
             (new CompoundBorder(colorMargin, addressField.getBorder()));
        countField.setBorder
             (new CompoundBorder(colorMargin, countField.getBorder()));
        valueField.setBorder
             (new CompoundBorder(colorMargin, valueField.getBorder()));

        boxesPanel.add(addressField);
        boxesPanel.add(countField);
        boxesPanel.add(typeBox);
        boxesPanel.add(radixBox);
        boxesPanel.add(valueField);

        infoPanel.add (labelsPanel);
        infoPanel.add (boxesPanel);

        buttonsPanel = new JPanel();
        buttonsPanel.setBorder (buttonMargin);
        addButton = new JButton ("Add");
        closeButton = new JButton ("Close");
        helpButton = new JButton ("Help");

        buttonsPanel.add(addButton);
        buttonsPanel.add(closeButton);
        buttonsPanel.add(helpButton);
        
        addButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                addRegisters();
            }
        });

        helpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                MainFrame.getHelpDialog().showPage
                    ("registers.html#register_editing");
            }
        });
        
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Close only hides the dialog, so the typed values remain when it is shown again.
                setVisible (false);
            }
        });
        
        // Connect with main window
        content.add(infoPanel);
        content.add(buttonsPanel);
        // Packing first gives the dialog its size, which setLocationRelativeTo needs to centre it
        // on the parent.
        pack();
        setLocationRelativeTo (parent);
    }

    /**
     * Checks the fields and the address range, then adds the registers. With word registers on,
     * each register takes as many addresses as it has 16-bit words.
     */
    private void addRegisters()
    {
        // Type and radix go on the prototype first because parseValue reads the value text in that
        // type and radix.
        Register prototype = new Register();
        prototype.setType ((String)typeBox.getSelectedItem());
        prototype.setRadix ((String)radixBox.getSelectedItem());

        // On failure the message has already been shown, so the method just returns and nothing is
        // added.
        if (parseAddress (addressField.getText(), prototype, errorTitle) < 0)
            return;

        int count;
        try
        {
            // Zero, negatives, non-numbers and numbers too large for an int all end in the same
            // message below.
            count = Integer.parseInt (countField.getText().trim());
            if (count < 1)
                throw new NumberFormatException();
        }
        catch (NumberFormatException nfe)
        {
            MessageDialogs.showMessage (dialog,
                "Number of registers: number required in range 1-" + Integer.MAX_VALUE, errorTitle);
            return;
        }

        if (parseValue (valueField.getText(), prototype, errorTitle) < 0)
            return;

        // The type's size feeds both the range check and the address step.
        int size = prototype.sizeOfType (prototype.getType());
        try
        {
            // The whole run, from the first address over count registers of this size, is checked
            // before any register is built. A ConsistencyException means nothing is added.
            MainFrame.getDataModel().checkRange (prototype.getAddress(), size, count);
        }
        catch (ConsistencyException ce)
        {
            MessageDialogs.showMessage (dialog, ce.getMessage(), errorTitle);
            return;
        }

        // With word registers, each register advances by (size + 1) / 2 addresses. For example,
        // size 4 gives 2, size 2 gives 1 and size 1 gives 1. Without word registers, each register
        // advances by 1.
        int step = MainFrame.getDataModel().getFlags().isWordRegisters() ? (size + 1) / 2 : 1;
        Register[] registers = new Register[count];
        for (int i = 0; i < count; i++)
        {
            Register register = new Register();
            // For example, a first address of 100 with step 2 and count 3 gives 100, 102 and 104.
            register.setAddress (prototype.getAddress() + i * step);
            // Added registers start with no label.
            register.setLabel ("");
            register.setType (prototype.getType());
            register.setRadix (prototype.getRadix());
            register.setValue (prototype.getValue());
            registers[i] = register;
        }

        try
        {
            // All registers go in one call. The dialog stays open after success, so more runs can
            // be added, and a ValidationException message is shown instead.
            Data.addRegisters (registers);
        }
        catch (ValidationException ve)
        {
            MessageDialogs.showMessage (dialog, ve.getMessage(), errorTitle);
        }
    }

    /**
     * Sets the register's address from the text; shows a message and returns -1 when the text
     * is not an address.
     */
    int parseAddress (String text, Register register, String title)
    {
        try
        {
            // Surrounding blanks are trimmed, and a negative number takes the same path as text
            // that is not a number.
            int address = Integer.parseInt (text.trim());
            if (address < 0)
                throw new NumberFormatException();
            // The address is written only after it has parsed, so a failure leaves the register
            // unchanged.
            register.setAddress (address);
            return 0;
        }
        catch (NumberFormatException nfe)
        {
            MessageDialogs.showMessage (dialog,
                "Address: number required in range 0-" + Integer.MAX_VALUE, title);
            return -1;
        }
    }

    /**
     * Sets the register's value from the text, read in the register's type and radix; the
     * parser shows the message and -1 is returned when the text does not fit.
     */
    int parseValue (String text, Register register, String title)
    {
        try
        {
            // The parser receives the register to learn its type and radix, and the dialog as the
            // parent for its own message.
            register.setValue (RegisterValueParser.parseValue (dialog, register, text.trim()));
            return 0;
        }
        catch (ConversionException ce)
        {
            // No message is shown here; the parser is expected to have reported the problem before
            // throwing.
            return -1;
        }
    }

    /**
     * Compiles the text as the register's statement; empty text means no statement. A warning
     * keeps the statement; an error shows the message and returns -1.
     */
    int parseInitialValue (String text, Register register, String title)
    {
        // Null is treated like empty text.
        String statement = (text == null) ? "" : text.trim();
        // Empty text returns success and leaves the register's expression as it was.
        if (statement.equals(""))
            return 0;
        try
        {
            // The compiled result is fetched later through getCompiled, so no other compile may
            // run between this call and that one.
            ExpressionCompiler.compile (statement);
        }
        catch (InputException ie)
        {
            // A message starting with "Warning" falls through, and the statement is still stored.
            // Any other message is an error and stops here.
            if (!ie.getMessage().startsWith ("Warning"))
            {
                MessageDialogs.showMessage (dialog,
                    "Register [" + register.getAddress() + "]\n" + ie.getMessage(), title);
                return -1;
            }
        }
        // Both the compiled form and the trimmed source text are stored on the register.
        register.setExpression (ExpressionCompiler.getCompiled());
        register.setDefaultExpression (statement);
        return 0;
    }

    /**
     * Adding is blocked while updating or cycling, so registers are not added while the model
     * runs.
     */
    void stop()
    {
        boolean enabled = true;
        
        // Adding is enabled only when the frame is neither updating nor cycling. The type and
        // radix boxes are not touched by this method.
        if (MainFrame.isUpdating() || MainFrame.isCycling())
            enabled = false;
            
        addressField.setEnabled (enabled);
        countField.setEnabled (enabled);
        valueField.setEnabled (enabled);
        addButton.setEnabled (enabled);
    }
}
