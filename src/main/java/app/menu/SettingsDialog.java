/*
 * Builds a modal-style settings window for the slave id, the cycle time and packet tracing, seeded
 * from the shared Settings object that MainFrame returns. Each text field is validated when Enter
 * is pressed, when it permanently loses focus, and again when Close is pressed. A valid value is
 * written straight into Settings, and a valid slave id also goes to the running Modbus slave, so
 * edits take effect at once rather than on Close. loadSettings copies the stored values back into
 * the fields, and Close only hides the dialog so it can be shown again.
 */
package app.menu;

import data.Settings;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

import app.ui.MessageDialogs;

import app.util.Priority;

/**
 * A general settings dialog for protocol and runtime settings.
 *
 */

class SettingsDialog extends JDialog
{
    /**
     * The shared Settings instance taken at construction; the validators and the tracing checkbox
     * write into it directly.
     */
    Settings settings;
    /**
     * Used as the owner window of the error message dialogs raised by the validators.
     */
    SettingsDialog selfDialog;
    JFrame parent;
    JTextField slaveIdField;
    JTextField cycleTimeField;
    JCheckBox traceCheckBox;
    JButton closeButton;
    JButton helpButton;
    String errorTitle;

    /**
     * Create a SettingsDialog
     * @param parent The dialog's parent frame.
     */

    SettingsDialog(JFrame parent)
    {
        super(parent);
        this.parent = parent;
        settings = MainFrame.getSettings();
        selfDialog = this;

        errorTitle = MessageDialogs.getErrorTitle();

        // loosePad spaces both panels from the window edge, and rightPad keeps a gap between each
        // label and its field.
        Border loosePad  = BorderFactory.createEmptyBorder(20, 30, 20, 30);
        Border rightPad  = BorderFactory.createEmptyBorder(5, 5, 5, 20);
        Border bottomPad = BorderFactory.createEmptyBorder(5, 0, 5, 5);
        // The matte border is painted in the parent's background colour, so it reads as blank
        // margin while the field's own border stays visible inside the CompoundBorder.
        MatteBorder editorPad = BorderFactory.createMatteBorder(5, 0, 5, 5, parent.getBackground());

        JLabel cycleTimeLabel = new JLabel("Cycle Time (secs) :");
        String cycleTimeText = String.valueOf(settings.getCycleTime());
        cycleTimeField = new JTextField(cycleTimeText, 10);
        cycleTimeLabel.setToolTipText("Frequency of calculating register values (seconds)");

        JLabel slaveIdLabel = new JLabel("Slave Id:");
        String slaveIdText = String.valueOf(settings.getSlaveId());
        slaveIdField = new JTextField(slaveIdText, 10);
        slaveIdLabel.setToolTipText("Enter slave identifier");

        JLabel traceLabel = new JLabel("Tracing:");
        traceLabel.setToolTipText("Trace sent & received packets");
        traceCheckBox = new JCheckBox();
        traceCheckBox.setSelected(settings.isTracing());

        closeButton = new JButton("Close");
        helpButton = new JButton("Help");

        slaveIdLabel.setBorder(rightPad);
        cycleTimeLabel.setBorder(rightPad);
        traceLabel.setBorder(rightPad);
        slaveIdField.setBorder(new CompoundBorder(editorPad, slaveIdField.getBorder()));
        cycleTimeField.setBorder(new CompoundBorder(editorPad, cycleTimeField.getBorder()));
        traceCheckBox.setBorder(bottomPad);

        Container base = getContentPane();
        base.setLayout(new BoxLayout(base, BoxLayout.Y_AXIS));
        setTitle(MainFrame.getAppName() + ": General Settings");

        JPanel settingsPanel = new JPanel();
        settingsPanel.setBorder(loosePad);
        settingsPanel.setLayout(new BoxLayout(settingsPanel, BoxLayout.X_AXIS));
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(loosePad);
        JPanel labels = new JPanel();
        // A single GridLayout serves both panels, so the labels and the fields fall into the same
        // three rows; the add order below must match for each label to line up with its field.
        GridLayout grid = new GridLayout(3,1);
        labels.setLayout(grid);
        JPanel fields = new JPanel();
        fields.setLayout(grid);

        labels.add(slaveIdLabel);
        labels.add(cycleTimeLabel);
        labels.add(traceLabel);
        fields.add(slaveIdField);
        fields.add(cycleTimeField);
        fields.add(traceCheckBox);
        settingsPanel.add(labels);
        settingsPanel.add(fields);
        buttonPanel.add(closeButton);
        buttonPanel.add(helpButton);
        base.add(settingsPanel);
        base.add(buttonPanel);

        pack();

        slaveIdField.addFocusListener((new FocusListener()
        {
            public void focusGained(FocusEvent event){}
            public void focusLost(FocusEvent event)
            {
                // Temporary focus changes, such as switching to another window, are ignored; on a
                // permanent move away an invalid id shows its message and focus is pulled back, so
                // the user cannot leave the field while it is invalid.
                if (!event.isTemporary())
                {
                    if (!validateSlaveId())
                        slaveIdField.requestFocus();
                }
            }
        }));

        cycleTimeField.addFocusListener((new FocusListener()
        {
            public void focusGained(FocusEvent event){}
            public void focusLost(FocusEvent event)
            {
                if (!event.isTemporary())
                {
                    if (!validateCycleTime())
                        cycleTimeField.requestFocus();
                }
            }
        }));

        ///////////////////////////////////////
        // Listeners for text & choices areas.
        ///////////////////////////////////////

        slaveIdField.addActionListener((new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                validateSlaveId();
            }
        }));

        // Tracing needs no validation, so a click updates Settings and the trace log level
        // immediately.
        traceCheckBox.addActionListener((new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                settings.setTracing(traceCheckBox.isSelected());
                setTracing(traceCheckBox.isSelected());
            }
        }));

        cycleTimeField.addActionListener((new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                validateCycleTime();
            }
        }));

        ////////////////////////////////////////////////////////////
        // Listeners for buttons.
        ////////////////////////////////////////////////////////////

        closeButton.addActionListener((new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                // The slave id is checked before the cycle time, and the first failure shows its
                // message and leaves the dialog open.
                if (!validateSlaveId())     return;
                if (!validateCycleTime())    return;
                setVisible(false); // close dialog once all fields are valid
            }
        }));

        helpButton.addActionListener((new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                MainFrame.getHelpDialog().showPage("settings.html#general_settings");
            }
        }));

        setLocationRelativeTo(parent);
    }

    /**
     * Set tracing to be active or inactive.
     * @param trace The tracing status flag.
     */

    public void setTracing(boolean trace)
    {
        // With tracing on, the log accepts INFO entries; with tracing off, only ERROR and above
        // are kept.
        if (trace)
            MainFrame.getTraceLog().setLevel(Priority.INFO);
        else
            MainFrame.getTraceLog().setLevel(Priority.ERROR);
    }

    /**
     * Validate the slave id field.
     * Ensures the slave id is a number in the range 1..255
     * @return True if the slave id is valid, false otherwise.
     */

    public boolean validateSlaveId()
    {
        String errorMessage;

        errorMessage = "Slave id: number required in range 1-255";

        try
        {
            // Parsing as short means text outside the short range throws NumberFormatException and
            // gets the range message. For example, "300" parses but fails the 1..255 check, while
            // "70000" fails in the parse.
            short number = Short.parseShort(slaveIdField.getText().trim());

            if ((number < 1) || (number > 255))
            {
                MessageDialogs.showMessage(selfDialog, errorMessage, errorTitle);
                return false;
            }
            // The new id goes both to the stored Settings and to the live slave, so requests are
            // answered under the new id without reconnecting.
            settings.setSlaveId(number);
            MainFrame.getModbusSlave().setSlaveId(number);
        }

        catch(NumberFormatException nfe)   // caught if the string didn't contain a parsable number
        {
            // Blank text also throws NumberFormatException; this test swaps the range message for
            // a more specific "value missing" message.
            if (slaveIdField.getText().trim().equals(""))
                errorMessage = "Slave id: value missing";
            MessageDialogs.showMessage(selfDialog, errorMessage, errorTitle);
            return false;
        }

        return true;
    }

    /**
     * Validate the cycle time field.
     * Ensures the cycle time is a finite, non-negative real number.
     * @return True if the cycle time is valid, false otherwise.
     */

    public boolean validateCycleTime()
    {
        String errorMessage = "";

        try
        {
            errorMessage = "CycleTime: value missing";
            String timeString = cycleTimeField.getText().trim();

            if (timeString.equals(""))
            {
                MessageDialogs.showMessage(selfDialog, errorMessage, errorTitle);
                return false;
            }

            double number = Double.parseDouble(timeString);

            // parseDouble accepts "NaN" and "Infinity", and turns overflowing input such as
            // "1e400" into infinity; these cases and negatives such as "-0.5" are rethrown so they
            // get the same range message as unparsable text.
            if (Double.isInfinite(number) || Double.isNaN(number) || (number < 0.0))
                throw new NumberFormatException();

            settings.setCycleTime(number);
        }

        catch(NumberFormatException nfe)
        {
            errorMessage = "Cycle Time: Number required in range:\n";
            // The upper bound shown to the user is Double.MAX_VALUE, the largest finite value that
            // passes the check above.
            errorMessage += "0.0 to " + String.valueOf(Double.MAX_VALUE);
            MessageDialogs.showMessage(selfDialog, errorMessage, errorTitle);
            return false;
        }

        return true;
    }

    /**
     * Displays the current settings in the dialog fields.
     */

    void loadSettings()
    {
        // This local variable shadows the field and fetches the settings from MainFrame again.
        Settings settings = MainFrame.getSettings();
        slaveIdField.setText(String.valueOf(settings.getSlaveId()));
        cycleTimeField.setText(String.valueOf(settings.getCycleTime()));
        traceCheckBox.setSelected(settings.isTracing());
        // The log level is reapplied so it matches the restored checkbox, since setSelected does
        // not fire the checkbox's action listener.
        setTracing(settings.isTracing());
    }

    /**
     * Checks all fields on the panel and performs validation on each.
     * @return -1 if any field fails validation or else 0 if all validation succeeds.
     */

    public int validateAll()
    {
        // The fields are checked in the same order as Close checks them, and the method returns at
        // the first failure, so at most one error message is shown.
        if (!validateSlaveId())         return -1;
        if (!validateCycleTime())        return -1;
        return 0;
    }
}
