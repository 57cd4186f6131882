/*
 * Swing action labelled Help that, when fired, asks its HelpDialog to show the topic named by
 * helpId, passing along the dialog it holds. That dialog can be given to a constructor or set
 * later through setDialog, which ButtonPanel.addHelpButton calls before adding the button.
 */
package app.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;

public class HelpAction extends AbstractAction {
    private HelpDialog helpSource;
    private String helpId;
    private JDialog dialog;

    public HelpAction(HelpDialog helpSource, JDialog dialog, 
            String helpId, String tip) {
        super("Help");
        this.helpSource = helpSource;
        this.dialog = dialog;
        this.helpId = helpId;
        if (tip != null) {
            putValue(SHORT_DESCRIPTION, tip);
        }
    }

    public HelpAction(HelpDialog helpSource, String helpId, String tip) {
        this(helpSource, null, helpId, tip);
    }

    public HelpAction(HelpDialog helpSource, JDialog dialog, String helpId) {
        this(helpSource, dialog, helpId, null);
    }

    public HelpAction(HelpDialog helpSource, String helpId) {
        this(helpSource, null, helpId, null);
    }

    public void setDialog(JDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent ev) {
        // Reads the dialog field at click time, so a setDialog call made after construction still
        // takes effect.
        helpSource.showTopic(dialog, helpId);
    }
}
