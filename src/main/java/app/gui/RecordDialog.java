package app.gui;

import app.event.DataRecord;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * This class is a RecordDialog.  It is a dialog box displaying
 * the form for a single Record with the possibility of nested Records.
 */

public class RecordDialog extends BaseDialog {

    private RecordPanel form;

    public RecordDialog(JFrame owner, DataRecord r, RecordGuiInfo info, boolean modal)
    {
        // An empty title is set first; init replaces it only when info has a title.
        super(owner, "", modal);
        init(owner, r, info);
    }

    public RecordDialog(JDialog owner, DataRecord r, RecordGuiInfo info, boolean modal)
    {
        super(owner, "", modal);
        init(owner, r, info);
    }

    private void init(Window owner, DataRecord r, RecordGuiInfo info)
    {
        // Set the dialog title
        String title = info.getTitle();
        if (title != null) setTitle(title);
        // Add the form with fields for the record
        form = new RecordPanel(r, info);
        getContentPane().add(form, BorderLayout.CENTER);
    }

    /**
     * Tell whether it is appropriate to close this dialog at this point.
     */
    public boolean canClose()
    {
        // Make sure user input is acceptable.
        return form.checkInput();
    }

    public void refresh()
    {
        form.refresh();
    }

    /**
     * Create a non-modal dialog with Close and Help buttons.
     */
    public static RecordDialog createWithClose(Window owner, DataRecord r, RecordGuiInfo info, HelpAction helpAction)
    {
        final RecordDialog dialog;
        // Any owner that is not a JFrame is cast to JDialog, so other Window types throw
        // ClassCastException.
        if (owner instanceof JFrame) {
            dialog = new RecordDialog((JFrame)owner, r, info, false);
        } else {
            dialog = new RecordDialog((JDialog)owner, r, info, false);
        }

        dialog.buttonBar.addButton("Close", "Close window", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // attempt to validate all form components, triggering
                // validation failure if appropriate
                if (dialog.canClose()) {
                    // hide the dialog
                    dialog.closeDialog();
                }
            }
        });

        dialog.buttonBar.addHelpButton(dialog, helpAction);

        return dialog;
    }

    /**
     * Create a non-modal dialog with Apply, Close and Help buttons.
     */
    public static RecordDialog createWithApply(Window owner, DataRecord r, RecordGuiInfo info, ActionListener listener,
                                      HelpAction helpAction)
    {
        RecordDialog dialog;
        if (owner instanceof JFrame) {
            dialog = new RecordDialog((JFrame)owner, r, info, false);
        } else {
            dialog = new RecordDialog((JDialog)owner, r, info, false);
        }

        // The Apply listener is given no access to the form; it is called with an ActionEvent
        // only.
        dialog.buttonBar.addButton("Apply", "", listener);
        dialog.buttonBar.addCloseButton(dialog);
        dialog.buttonBar.addHelpButton(dialog, helpAction);

        return dialog;
    }

    /**
     * Create a dialog with OK, Cancel and Help buttons.
     */
    public static RecordDialog createWithOk(Window owner, DataRecord r, RecordGuiInfo info, ActionListener listener,
                                            HelpAction helpAction, boolean modal)
    {
        RecordDialog dialog;
        if (owner instanceof JFrame) {
            dialog = new RecordDialog((JFrame)owner, r, info, modal);
        } else {
            dialog = new RecordDialog((JDialog)owner, r, info, modal);
        }

        dialog.buttonBar.addButton("OK", "", listener);
        dialog.buttonBar.addCancelButton(dialog);
        dialog.buttonBar.addHelpButton(dialog, helpAction);

        return dialog;
    }

    public void dispose()
    {
        // Listeners are detached before the window is disposed, so the data fields stop referring
        // to the widgets.
        form.commit();
        super.dispose();
    }


}
