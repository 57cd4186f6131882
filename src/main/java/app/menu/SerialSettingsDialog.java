/*
 * Dialog for the serial link settings: port, speed, parity, data bits, stop bits and RTS handling.
 * The constructor lists serial ports through javax.comm and fills one combo box per setting from
 * the shared Settings object. Each box writes changes straight back to Settings; while the main
 * frame is updating, speed, parity, data and stop bit changes also reconfigure the open serial
 * connection, and RTS changes switch the transport's flow mode. The port box is editable, and its
 * typed text is copied to Settings on port actions, Close, saveAndClose and openPort. loadSettings
 * pushes Settings values back into the boxes.
 */
package app.menu;

import data.Settings;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.UnsupportedCommOperationException;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import io.transport.SerialTransport;
import modslavesim.ModSlaveSim;
import app.serial.SerialPortConnector;
import app.ui.MessageDialogs;
import app.ui.PortListException;

class SerialSettingsDialog extends JDialog
{
    // Serial communication drop-down boxes
    static JComboBox portBox;

    JComboBox speedBox;
    JComboBox parityBox;
    JComboBox dataBitsBox;
    JComboBox stopBitsBox;
    JComboBox rtsBox;

    JButton closeButton;
    JButton helpButton;
    
    String errorTitle;

    /**
     * Names of serial-type ports in enumeration order. listPorts appends to it and never clears
     * it.
     */
    ArrayList portNames;
    
    Settings settings;
    
    /**
     * Lets the anonymous listeners pass the dialog as a message-box parent.
     */
    SerialSettingsDialog dialog = this;
    
    SerialSettingsDialog (JFrame parent)
    {
        super (parent);

        settings = MainFrame.getSettings();

        errorTitle = MessageDialogs.getErrorTitle();
        
        // Panels
        JPanel infoPanel;
        JPanel labelsPanel;
        JPanel boxesPanel;
        JPanel buttonsPanel;

        // Serial form labels
        JLabel portLabel;
        JLabel speedLabel;
        JLabel parityLabel;
        JLabel dataBitsLabel;
        JLabel stopBitsLabel;
        JLabel rtsLabel;
        
        // Borders and insets
        Border doubleSpace;
        Border buttonSpace;

        portNames = new ArrayList();
            
        doubleSpace = BorderFactory.createEmptyBorder (20, 20, 20, 20);
        BorderFactory.createEmptyBorder (10, 10, 10, 10);
        buttonSpace = BorderFactory.createEmptyBorder (5, 5, 5, 20);
        BorderFactory.createMatteBorder
                      (5, 0, 5, 5, parent.getBackground());

        // Labels and boxes for communication settings
        portLabel = new JLabel ("Port:");
        portLabel.setToolTipText ("Name of serial port");

        String[] ports;
        
        try
        {
            // listPorts either fills portNames or throws when no serial port is found. The
            // fallback below guarantees ports has at least one entry, so index 0 is always valid.
            listPorts();
            
            // Load ports into combobox
            ports = new String[portNames.size()];
            for (int i = 0 ; i < portNames.size() ; i++)
            {
                 ports[i] = (String)portNames.get(i);
            }
        }
        catch (PortListException ple)
        {
            ports = new String[1];
            ports[0] = "None";
        }
        
        // portBox is static, so it is shared by every instance; each construction replaces it, and
        // all instances then read the newest box.
        portBox = new JComboBox (ports);
        
        portBox.setSelectedIndex (0);
        // Editable so that a port missing from the list can be typed; its text is read back
        // through getEditor().getItem().
        portBox.setEditable (true);
        
        // Building the dialog overwrites the port name in Settings with the first listed port, or
        // "None" when none was found.
        settings.setPortName (ports[0]);
        
        speedLabel = new JLabel ("Speed:");
        speedLabel.setToolTipText ("Speed in bits/second");
        String[] speeds = {"1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200"};
        speedBox = new JComboBox (speeds);
        // setSelectedItem matches with equals, so Settings must return the same strings as the
        // list. A value not in the list, e.g. "300", leaves the first entry ("1200") selected.
        speedBox.setSelectedItem (settings.getBaudRate());

        parityLabel = new JLabel ("Parity:");
        parityLabel.setToolTipText ("Parity");
        String[] parities = {"None", "Odd", "Even"};
        parityBox = new JComboBox (parities);
        parityBox.setSelectedItem (settings.getParity());

        dataBitsLabel = new JLabel ("Data bits:");
        dataBitsLabel.setToolTipText ("Number of data bits");
        String[] dataBits = {"8", "7"};
        dataBitsBox = new JComboBox (dataBits);
        dataBitsBox.setSelectedItem (settings.getDataBits());

        stopBitsLabel = new JLabel ("Stop bits:");
        stopBitsLabel.setToolTipText ("Number of stop bits");
        String[] stopBits = { "1", "2" };
        stopBitsBox = new JComboBox (stopBits);
        stopBitsBox.setSelectedItem (settings.getStopBits());

        rtsLabel = new JLabel ("RTS control:");
        rtsLabel.setToolTipText ("What to do with RTS control line");
        String[] rtsOptions = { "High", "Flow Control", "RS485" };
        rtsBox = new JComboBox (rtsOptions);
        rtsBox.setSelectedItem (settings.getRtsMode());

        closeButton = new JButton ("Close");
        helpButton = new JButton ("Help");

        // Add borders to spread content
        portLabel.setBorder(buttonSpace);
        speedLabel.setBorder(buttonSpace);
        parityLabel.setBorder(buttonSpace);
        dataBitsLabel.setBorder(buttonSpace);
        stopBitsLabel.setBorder(buttonSpace);
        rtsLabel.setBorder(buttonSpace);
        portBox.setBorder(buttonSpace);
        speedBox.setBorder(buttonSpace);
        parityBox.setBorder(buttonSpace);
        dataBitsBox.setBorder(buttonSpace);
        stopBitsBox.setBorder(buttonSpace);
        rtsBox.setBorder(buttonSpace);

        // Assemble form
        Container content = getContentPane();
        content.setLayout (new BoxLayout (content, BoxLayout.Y_AXIS));
        
        setTitle(MainFrame.getAppName()+ ": Serial Settings");

        infoPanel = new JPanel();
        infoPanel.setLayout (new BoxLayout (infoPanel, BoxLayout.X_AXIS));
        infoPanel.setBorder (doubleSpace);

        labelsPanel = new JPanel();
        boxesPanel = new JPanel();

        // One 6-row, single-column grid gives each of the six settings a row, so each label lines
        // up with its box in the neighbouring panel.
        GridLayout twoLayout = new GridLayout (6, 1);
        labelsPanel.setLayout (twoLayout);
        boxesPanel.setLayout (twoLayout);

        labelsPanel.add(portLabel);
        labelsPanel.add(speedLabel); 
        labelsPanel.add(parityLabel);
        labelsPanel.add(dataBitsLabel);
        labelsPanel.add(stopBitsLabel);
        labelsPanel.add(rtsLabel);

        boxesPanel.add(portBox);
        boxesPanel.add(speedBox);
        boxesPanel.add(parityBox);
        boxesPanel.add(dataBitsBox);
        boxesPanel.add(stopBitsBox);
        boxesPanel.add(rtsBox);

        infoPanel.add (labelsPanel);
        infoPanel.add (boxesPanel);
        buttonsPanel = new JPanel();
        buttonsPanel.add (closeButton);
        buttonsPanel.add (helpButton);
        content.add (infoPanel);
        content.add (buttonsPanel);

        // Listeners are attached only after this point, so the initial selections above neither
        // write to Settings nor reconfigure the port.
        pack();

        // Event listeners
        portBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Reads the editor text rather than the selected item, so a typed port name is
                // captured.
                settings.setPortName ((String)portBox.getEditor().getItem());
            }
        });

        parityBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String selected;

                selected = (String)parityBox.getSelectedItem();

                settings.setParity (selected);

                // The port is reconfigured only while the main frame is updating; otherwise the
                // change just stays in Settings.
                if (MainFrame.isUpdating())
                {
                    // Send settings to the serial port
                    try
                    {
                        MainFrame window = ModSlaveSim.window;
                        // The new value is already in Settings before configurePort runs. If the
                        // port rejects it, the error is shown but Settings keeps the rejected
                        // value.
                        MainFrame.getSerialConnection().configurePort();
                    }
                    catch (UnsupportedCommOperationException uco)
                    {
                        MessageDialogs.showMessage(dialog, errorMessage (uco), errorTitle);
                    }
                }
                
            }
        });

        dataBitsBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String selected;
                selected = (String)dataBitsBox.getSelectedItem();

                settings.setDataBits (selected);

                if ( MainFrame.isUpdating())
                {
                    // Send settings to the serial port
                    try
                    {
                        MainFrame window = ModSlaveSim.window;
                        MainFrame.getSerialConnection().configurePort();
                    }
                    catch (UnsupportedCommOperationException uco)
                    {
                        MessageDialogs.showMessage(dialog, errorMessage (uco), errorTitle);
                    }
                }
                
            }
        });

        stopBitsBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String selected = 
                    (String)stopBitsBox.getSelectedItem();

                settings.setStopBits (selected);

                if (MainFrame.isUpdating())
                {
                    // Send settings to the serial port
                    try
                    {
                        MainFrame window = ModSlaveSim.window;
                        MainFrame.getSerialConnection().configurePort();
                    }
                    catch (UnsupportedCommOperationException uco)
                    {
                        MessageDialogs.showMessage(dialog, errorMessage (uco), errorTitle);
                    }
                }
                
            }
        });

        rtsBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String selected = (String)rtsBox.getSelectedItem();

                settings.setRtsMode (selected);
                
                if ( MainFrame.isUpdating() )
                {
                    // RTS choices map to flow modes: "High" to flowNone, "Flow Control" to
                    // flowHardware, and "RS485" to flowRtsOff.
                    SerialTransport transport = MainFrame.getSerialTransport();
                    
                    try
                    {
                        if (selected.equals("High"))
                        {
                            transport.setFlowMode 
                                (
                                    SerialTransport.flowNone
                                );
                        }
                        else if (selected.equals("Flow Control"))
                        {
                            transport.setFlowMode 
                                (
                                    SerialTransport.flowHardware
                                );
                        }
                        else if (selected.equals("RS485"))
                        {
                             transport.setFlowMode 
                                    (
                                     SerialTransport.flowRtsOff
                                    );
                        }
                        else
                        {
                        	// rtsBox is not editable, so only the three listed strings can arrive
                        	// here. The IllegalArgumentException is not caught by the IOException
                        	// handler below.
                        	throw new IllegalArgumentException();
                        }
                    }
                    catch (IOException ioe)
                    {
                        MessageDialogs.showMessage
                        (
                            dialog,
                            errorMessage (ioe),
                            errorTitle
                        );
                    }
                }
            }
        });

        speedBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String selected = (String)speedBox.getSelectedItem();
                
                settings.setBaudRate(selected);
                
                if (MainFrame.isUpdating())
                {
                    // Send settings to the serial port
                    try
                    {
                        MainFrame window = ModSlaveSim.window;
                        MainFrame.getSerialConnection().configurePort();
                    }
                    catch (UnsupportedCommOperationException uco)
                    {
                        MessageDialogs.showMessage(dialog, errorMessage (uco), errorTitle);
                    }
                }

            }
        });

        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	// Set port name static data, 
            	// as saveAndClose() not invoked
            	settings.setPortName ((String)portBox.getEditor().getItem());

                // Close only hides the dialog; the other settings were already saved as each box
                // changed.
                setVisible (false);
            }
        });

        helpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                MainFrame.getHelpDialog().showPage
                    ("settings.html#master_interface_settings");
            }
        });

        setLocationRelativeTo (parent);
    }

    void updateEnabled()
    {
        boolean enabled = true;
        
        // Only the port box is locked while updating; the other boxes stay live because their
        // handlers apply changes to the running connection.
        if ( MainFrame.isUpdating())
            enabled = false;
        
        portBox.setEnabled(enabled);
    }

    private String errorMessage (Exception e)
    {
        // A null exception message becomes an empty string, so the message box always gets text.
        if (e.getMessage() == null)
            return "";
        return e.getMessage();
    }

    /**
     * Always returns 0; the flag only decides whether the dialog is hidden after the port name is
     * saved.
     */
    int saveAndClose (boolean close)
    {
        // Ensure final port name is saved 
        settings.setPortName ((String)portBox.getEditor().getItem());
            
        if (close)
            setVisible (false);
            
        return 0;
    }

    public boolean openPort()
    {
        // Typed text counts even if it matches no listed port.
        String portName = (String)portBox.getEditor().getItem();

        // Ensure port name is saved 
        String previousPort = settings.getPortName();
        // The new name is stored before the lookup and restored on failure, so Settings keeps the
        // last port that was found.
        settings.setPortName (portName);

        try
        {
            // Throws no such port exception if port unavailable
            SerialPortConnector.findPortIdentifier();

            // True means the port identifier was found. A failed lookup shows the message below
            // and returns false.
            return true;
        }
        catch (NoSuchPortException nspe)
        {
            String text = 
              "No such port, or the port is in use, or you don't\n" +
              "have permission to access it.\n" +
              "If the port has become available since you\n" + 
              "started ModSlaveSim, you may need to restart it.";

            // Restore the previous port name      
            settings.setPortName (previousPort);
              
            MessageDialogs.showMessage(dialog, text, errorTitle);

            return false;
        }
    }

    void listPorts() throws PortListException
    {
        Enumeration portIdentifiers =  CommPortIdentifier.getPortIdentifiers();
        // A null enumeration and a list with no serial ports both end in PortListException, which
        // the constructor turns into a single "None" entry.
        if (portIdentifiers == null)
        {
            throw new PortListException("No serial ports listed");
        }

        int count = 0;
        while (portIdentifiers.hasMoreElements())
        {
            CommPortIdentifier thisPortIdentifier = 
                (CommPortIdentifier)portIdentifiers.nextElement();

            // Only serial-type identifiers are kept; ports of other types are skipped.
            if (thisPortIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) 
            {
                // Add port name to array list
                portNames.add (thisPortIdentifier.getName());
                
                count++;
            }
        }

        if (portNames.size() == 0)
        {
            throw new PortListException("No serial ports listed");
        }
    }

    /**
     * Unlike the constructor's setup, this runs with listeners attached. Each setSelectedItem
     * notifies the box's action listener, which writes the value back to Settings and, while
     * updating, reconfigures the port.
     */
    void loadSettings()
    {
        /*
         * Load settings into controllers.
         */

        Settings s = MainFrame.getSettings();
        // portBox is editable, so a stored name that is not in the list is still selected.
        portBox.setSelectedItem (s.getPortName());
        speedBox.setSelectedItem (s.getBaudRate());
        parityBox.setSelectedItem (s.getParity());
        dataBitsBox.setSelectedItem (s.getDataBits());
        stopBitsBox.setSelectedItem (s.getStopBits());
        rtsBox.setSelectedItem (s.getRtsMode());
    }
}
