/*
 * Removes one register chosen by typed address or name. The Delete handler first parses the
 * trimmed text as an integer address and looks it up; only if parsing fails does it look the
 * register up by name. Either path goes through confirmDelete, which asks the user and then
 * removes the register from Data by address. If the register editor is showing that register, it
 * is cleared and hidden. updateEnabled is called from outside to block input while the main frame
 * is updating or cycling.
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
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

import app.ui.MessageDialogs;
import app.ui.ValidationException;

/** 
Deletes a single register.
*/
public class DeleteRegisterDialog extends JDialog
{
    /**
     * Result of the latest lookup; reset to null at the start of each Delete click.
     */
    Register            register;
    String              errorTitle;
    
    /**
     * Lets the anonymous listeners pass the dialog as a message-box parent, where "this" would
     * mean the listener.
     */
    DeleteRegisterDialog    dialog = this;

    // Text fields
    JTextField  addressField;

    // Buttons
    JButton     deleteButton;

    
    DeleteRegisterDialog (JFrame parent)
    {
        super (parent);

        errorTitle = MessageDialogs.getErrorTitle();
        
        // Form labels
        JLabel addressLabel;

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
        
        setTitle (MainFrame.getAppName() + ": " + "Delete a Register");

        doubleSpace = BorderFactory.createEmptyBorder (15, 5, 15, 10);
        buttonMargin = BorderFactory.createEmptyBorder (15, 10, 15, 5);
        margin = BorderFactory.createEmptyBorder (10, 10, 10, 20);
        // A matte band in the parent's background colour (10 top, 5 bottom, 5 right) acts as
        // coloured padding around the text field.
        colorMargin = BorderFactory.createMatteBorder
                      (10, 0, 5, 5, parent.getBackground());

        Container content = getContentPane();
        content.setLayout (new BoxLayout (content, BoxLayout.Y_AXIS));

        infoPanel = new JPanel();
        infoPanel.setBorder (doubleSpace);
        infoPanel.setLayout (new BoxLayout (infoPanel, BoxLayout.X_AXIS));
        
        labelsPanel = new JPanel();
        labelsPanel.setLayout (new GridLayout (1, 1));

        addressLabel = new JLabel ("Address/Name:");
        addressLabel.setToolTipText ("Address or name of register");
        addressLabel.setBorder (margin);

        labelsPanel.add(addressLabel);

        boxesPanel = new JPanel();
        boxesPanel.setLayout (new GridLayout (1, 1));

        addressField = new JTextField (15);
        // The compound border keeps the field's own default border inside the padding.
        addressField.setBorder
             (new CompoundBorder(colorMargin, addressField.getBorder()));
        boxesPanel.add(addressField);

        infoPanel.add (labelsPanel);
        infoPanel.add (boxesPanel);

        buttonsPanel = new JPanel();
        buttonsPanel.setBorder (buttonMargin);
        deleteButton = new JButton ("Delete");
        closeButton = new JButton ("Close");
        helpButton = new JButton ("Help");

        buttonsPanel.add(deleteButton);
        buttonsPanel.add(closeButton);
        buttonsPanel.add(helpButton);
        
        deleteButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int addr = 0;

                register = null;
                // Trimming lets " 12 " parse as address 12. Empty or non-numeric text, e.g.
                // "Pump", fails parseInt and goes down the name path.
                String target = addressField.getText().trim();

                try
                {
                    // A ValidationException from the address lookup or from confirmDelete is shown
                    // as an error, and the field keeps its text so it can be corrected.
                    addr = Integer.parseInt(target);
                    register = Data.getRegisterByAddress(addr);
                    confirmDelete (register);
                    // Reached after confirmDelete returns, whether the user confirmed or declined.
                    // The name path below has no such call and leaves the typed text in place.
                    clearAddressField();
                }
                catch (ValidationException ve)
                {
                    MessageDialogs.showMessage
                        (
                         dialog,
                         ve.getMessage(),
                         errorTitle 
                        );
                }
                catch (NumberFormatException e1)
                {
                    // Try as a name
                    try
                    {
                        // Any text that is not a decimal int is treated as a register name; lookup
                        // failures are reported the same way as on the address path.
                        register = Data.findRegisterByName (target);
                        confirmDelete (register);
                    }
                    catch (ValidationException ve)
                    {
                        MessageDialogs.showMessage
                        (
                         dialog,
                         ve.getMessage(),
                         errorTitle 
                        );
                    }
                }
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
                // Clearing on Close means the dialog opens with an empty field next time.
                clearAddressField();
                setVisible (false);
            }
        });
        
        // Connect with main window
        content.add(infoPanel);
        content.add(buttonsPanel);
        pack();
        // Centres the dialog over the main frame.
        setLocationRelativeTo (parent);
    }

    void updateEnabled()
    {
        boolean enabled = true;
        
        // While the main frame is updating or cycling, the field and Delete button are disabled so
        // no register can be removed. Close and Help stay usable.
        if (MainFrame.isUpdating() || MainFrame.isCycling())
            enabled = false;
            
        addressField.setEnabled (enabled);
        deleteButton.setEnabled (enabled);
    }

    private void clearAddressField()
    {
        addressField.setText ("");
    }

    /**
     * Asks for confirmation, then deletes by address. If the register editor is showing the deleted
     * register, its selection is cleared and it is hidden so it holds no removed register.
     */
    private void confirmDelete (Register reg)
    {
        String text;
        Register ref;
        
        text = "Deleting register [" + reg.getAddress() + "] now? ";

        // Only YES_OPTION deletes; any other value returned leaves the register in place. Removal
        // is by address, so it acts on whatever register Data holds at that address.
        int option = MessageDialogs.showConfirm (dialog, text, "Delete a Register");
        
        // 0 is the OK choice
        if (option == JOptionPane.YES_OPTION)
        {
            // Delete this register
            Data.removeRegister (reg.getAddress());
            if (MainFrame.getRegisterEditor().isVisible())
            {
                ref = MainFrame.getRegisterEditor().getSelectedRegister();
                // Addresses are compared instead of object identity to decide whether the editor
                // is showing the removed register. The editor is only checked while visible.
                if (ref != null && ref.getAddress() == reg.getAddress())
                {
                    MainFrame.getRegisterEditor().setSelectedRegister(null);
                    MainFrame.getRegisterEditor().setVisible (false);
                }
            }
        }
    }

    public static void main (String[] args)
    {
    }
}
