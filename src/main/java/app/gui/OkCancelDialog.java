package app.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class OkCancelDialog extends BaseDialog {

    /**
     * Stays false unless OK passes canConfirm, so closing the window counts as a cancel.
     */
    private boolean confirmed = false;

    public OkCancelDialog(
        JFrame owner, String title, 
        String okButtonLabel, String okButtonTip,
        String cancelButtonLabel, String cancelButtonTip) {
        super(owner, title, true);
        initButtons(title,
            okButtonLabel, okButtonTip,
            cancelButtonLabel, cancelButtonTip);
    }

    public OkCancelDialog(
        JDialog owner, String title, 
        String okButtonLabel, String okButtonTip,
        String cancelButtonLabel, String cancelButtonTip) {
        super(owner, title, true);
        initButtons(title,
            okButtonLabel, okButtonTip,
            cancelButtonLabel, cancelButtonTip);
    }

    private void initButtons(String title, 
        String okButtonLabel, String okButtonTip,
        String cancelButtonLabel, String cancelButtonTip) {
        // OK is added first and Cancel second, which sets their order in the bar.
        buttonBar.addButton(okButtonLabel, okButtonTip,
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    confirm();
                }
            } );
        buttonBar.addButton(cancelButtonLabel, cancelButtonTip,
            new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    cancel();
                }
            } );
    }

    /**
     *  Respond to a confirmation (i.e. by pressing the OK button).
     */

    private void confirm() {
        // A failed check leaves the dialog open with confirmed unchanged.
        if (canConfirm()) {
            confirmed = true;
            closeDialog();
        }
    }

    /**
     *  Respond to a cancellation (i.e. by pressing the Cancel button).
     */

    private void cancel() {
        confirmed = false;
        closeDialog();
    }

    /**
     * The result is read after super.display returns, which relies on the modal dialog blocking
     * until it closes.
     */
    public boolean display() {
        super.display();
        return confirmed;
    }

    /**
     *  This test is made to all dialog windows before the Enter 
     *  (Ok) action is taken.  Only if this test is passed is the 
     *  Ok action executed.  This method can be overriden by 
     *  subclasses to test the validity of their data structures.  If 
     *  this method returns true, the Enter (Ok) action is executed, 
     *  otherwise it isn't.
     */

    protected boolean canConfirm() {
        return true;
    }
}
