/*
 * Shows HTML help pages in a dialog with Back, Forward and Close buttons. Pages are found as
 * resources under help/ relative to a given class, or as plain URLs. showTopic builds or reuses
 * the dialog, then navigateTo records the page in a history and showPage loads it. The Back and
 * Forward buttons move through that history. Each history entry keeps the vertical scroll offset
 * it was left at, and that offset is restored when the page loads again.
 */
package app.gui;

import app.util.ErrorText;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HelpDialog implements HyperlinkListener {

    private JDialog dialog;
    private JEditorPane editorPane;
    private Class resourceClass;
    private String title;

    /**
     * history holds visited URLs; scrollPositions holds, at the same index, the saved scroll value
     * or null. position is the shown entry, or -1 before any page has been shown.
     */
    private ArrayList history;
    private ArrayList scrollPositions;
    private int position;
    /**
     * Count of live history entries; list elements at or past this index are stale and are never
     * shown.
     */
    private int historySize;

    private JButton backButton;
    private JButton forwardButton;

    private JScrollPane scrollPane;
    private JScrollBar scrollBar;

    public HelpDialog(String title, Class resourceClass)
    {
        this.title = title;
        this.resourceClass = resourceClass;

        dialog = null;
    }

    private void createDialog(JDialog parentDialog)
    {
        // A modal parent gets a new modal help dialog owned by it each time; otherwise one
        // ownerless dialog is built once and reused.
        boolean isModal = parentDialog !=null && parentDialog.isModal();
        // If there is no dialog, create one.
        // or, if this is a modal dialog, we'll use a new instance
        if (dialog != null && !isModal) return;

        if (dialog != null) close();
        // close keeps a non-modal dialog for reuse, but it is replaced here
        if (dialog != null) dialog.dispose();

        if (isModal) {
            dialog = new JDialog(parentDialog, title, true);
        } else {
            dialog = new JDialog((Frame)null, title);
        }
        // A new dialog starts with an empty history, so position stays -1 until navigateTo runs.
        resetHistory();

        editorPane = new JEditorPane();
        editorPane.setEditable(false);
        editorPane.addHyperlinkListener(this);
        editorPane.setBorder(BorderFactory.createLoweredBevelBorder());

        scrollPane = new JScrollPane(editorPane);
        scrollBar = scrollPane.getVerticalScrollBar();
        editorPane.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e)
                {
                    if (e.getPropertyName().equals("page")) {
                        // restore the saved scroll position of the page, if any
                        Integer integer = (Integer)scrollPositions.get(position);
                        // Entries added by navigateTo hold null, so a newly visited page keeps its
                        // default scroll.
                        if (integer != null) {
                            scrollBar.setValue(integer.intValue());
                        }
                    }
                }
            });

        Container c = dialog.getContentPane();
        c.add(scrollPane);

        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));

        backButton = new JButton("Back");
        backButton.setToolTipText("Go back one page");
        backButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    goBack();
                }
            });
        p.add(backButton);

        forwardButton = new JButton("Forward");
        forwardButton.setToolTipText("Go forward one page");
        forwardButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    goForward();
                }
            });
        p.add(forwardButton);

        JButton closeButton = new JButton("Close");
        closeButton.setToolTipText("Close window");
        closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    close();
                }
            });
        
        p.add(closeButton);

        c.add(p, BorderLayout.NORTH);

        dialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e)
                {
                    close();
                }
            });
        dialog.setSize(725, 550);
    }

    /**
     * Empties the history so reopening starts fresh. A modal dialog is disposed and dropped so the
     * next createDialog builds another, while a non-modal one is only hidden.
     */
    final void close()
    {
        resetHistory();

        dialog.setVisible(false);
        if (dialog.isModal()) {
            dialog.dispose();
            dialog = null;
        }
    }

    private void showPage()
    {
        // If loading fails, an error box is shown and the dialog is neither shown nor has its
        // buttons updated. Back is enabled only above index 0, and Forward only before the last
        // live entry.
        URL url = (URL)history.get(position);
        try {
            editorPane.setPage(url);
            backButton.setEnabled(position > 0);
            forwardButton.setEnabled(position < historySize-1);
            dialog.setVisible(true);
        } catch (Exception ex) {
            Dialogs.showError(dialog, "Can't display page "+ url, "Can't display page");
        }
    }

    private void saveScrollPosition()
    {
        // Skipped while position is -1, when no page has been shown yet.
        if (position >= 0) {
            Integer integer = new Integer(scrollBar.getValue());
            scrollPositions.set(position, integer);
        }
    }

    private void resetHistory()
    {
        // clear history so we don't go back to where we were before we closed this dialog
        history = new ArrayList();
        scrollPositions = new ArrayList();
        position = -1;
        historySize = 0;
    }

    private void goBack()
    {
        if (position > 0) {
            saveScrollPosition();
            position--;
            showPage();
        }
    }

    private void goForward()
    {
        if (position < historySize-1) {
            saveScrollPosition();
            position++;
            showPage();
        }
    }

    /**
     * Drops forward history by shrinking historySize rather than removing list elements. Example:
     * history A,B,C at position 0 with historySize 3; visiting D gives position 1, historySize 2
     * and the list A,D,B,C, so B and C become unreachable and Forward is disabled.
     */
    private void navigateTo(URL url)
    {
        saveScrollPosition();
        position++;
        historySize = position+1;
        history.add(position, url);
        scrollPositions.add(position, null);
        showPage();
    }

    public void showTopic(JDialog parentDialog, String topic)
    {
        createDialog(parentDialog);

        String topicName = topic;
        try {
            String fragment = null;
            // Splits off a fragment: "intro#setup" gives topicName "intro" and fragment "#setup".
            // A '#' at index 0 is not split, because fragmentStart must be above 0.
            int fragmentStart = topic.indexOf('#');
            if (fragmentStart > 0) {
                fragment = topic.substring(fragmentStart);
                topicName = topic.substring(0, fragmentStart);
            }
            // The topic is first looked up as help/<name>.html relative to resourceClass. If
            // absent, it is parsed as a full URL; a MalformedURLException is caught below, shows
            // an error box and leaves the history unchanged.
            URL url = resourceClass.getResource("help/"+topicName+".html");
            if (url == null) {
                url = new URL(topicName);
            }
            if (fragment != null) url = new URL(url, fragment);
            navigateTo(url);
        } catch (MalformedURLException ex) {
            Dialogs.showError(parentDialog, "Bad URL '"+topicName+"': "+ErrorText.getMessage(ex), "Bad URL");
        }
    }

    public void hyperlinkUpdate(HyperlinkEvent e)
    {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            URL url = e.getURL();
            String protocol = url.getProtocol();
            // Only activated links using the jar or file protocol navigate inside the dialog;
            // other links are ignored.
            if (protocol.equals("jar") || protocol.equals("file")) {
                navigateTo(url);
            }
        }
    }
}
