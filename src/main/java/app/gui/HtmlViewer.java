package app.gui;

import app.util.ErrorText;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 *  Simple HTML viewer.
 *
 */
public class HtmlViewer extends JFrame implements HyperlinkListener {
    private JEditorPane viewer;
    private Class baseClass;

    /**
     * Holds URL objects, parallel to pageValues by index.
     */
    private ArrayList urls;
    /**
     * Saved vertical scroll positions; null until the page is left once.
     */
    private ArrayList pageValues;
    /**
     * Points at the current page in urls and pageValues; -1 means no page yet.
     */
    int pageIndex;
    /**
     * Only the first pageCount entries count as history; later list entries are stale.
     */
    int pageCount;

    private JButton backButton;
    private JButton forwardButton;
    private JScrollPane scrollPane;
    private JScrollBar scrollBar;

    /**
     *  Make an HTML viewer with the given title and base class for resource 
     *  URLs.
     *
     *  @param title    window title
     *  @param baseClass    base class for resource URLs
     */
    public HtmlViewer(String title, Class baseClass) {
        super(title);
        this.baseClass = baseClass;
        urls = new ArrayList();
        pageValues = new ArrayList();
        pageIndex = -1;
        pageCount = 0;
        viewer = new JEditorPane();
        viewer.setEditable(false);
        viewer.addHyperlinkListener(this);
        viewer.setBorder(BorderFactory.createLoweredBevelBorder());
        scrollPane = new JScrollPane(viewer);
        scrollBar = scrollPane.getVerticalScrollBar();
        viewer.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent ev) {
                // Fires once setPage has loaded the new page, so the saved scroll position can be
                // put back after loading.
                if (ev.getPropertyName().equals("page")) {
                    // restore the saved scroll position of the page
                    Integer value = (Integer)pageValues.get(pageIndex);
                    if (value != null) {
                        scrollBar.setValue(value.intValue());
                    }
                }
            }
        } );
        Container c = getContentPane();
        c.add(scrollPane);

        JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        backButton = new JButton("Back");
        backButton.setToolTipText("Go back one page");
        backButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                goBack();
            }
        } );
        buttonBar.add(backButton);

        forwardButton = new JButton("Forward");
        forwardButton.setToolTipText("Go forward one page");
        forwardButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                goForward();
            }
        } );
        buttonBar.add(forwardButton);

        JButton closeButton = new JButton("Close");
        closeButton.setToolTipText("Close window");
        closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    setVisible(false);
                    // History is reset on close, but the lists keep their entries and are
                    // overwritten by later adds.
                    pageIndex = -1;
                    pageCount = 0;
                }
            } );
        buttonBar.add(closeButton);

        c.add(buttonBar, BorderLayout.NORTH);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent ev) {
                pageIndex = -1;
                pageCount = 0;
                setVisible(false);
            }
        } );
        setSize(650, 500);
    }

    /**
     *  Make an HtmlViewer with the given title and no base class for 
     *  resources.
     *
     *  @param title    window title
     */
    public HtmlViewer(String title) {
        this(title, null);
    }

    public void setBaseClass(Class baseClass) {
        this.baseClass = baseClass;
    }

    private void updateButtons() {
        backButton.setEnabled(pageIndex > 0);
        // Forward is enabled only while pages exist beyond the current one.
        forwardButton.setEnabled(pageIndex < pageCount - 1);
    }

    private void showPage() {
        URL url = (URL)urls.get(pageIndex); 
        try {
            setVisible(true);
            viewer.setPage(url);
        }
        catch (IOException x) {
            Dialogs.showError(this, "Can't display page " + url,
                "Can't display page");
        }
    }

    private void saveScrollPosition() {
        // Must run before pageIndex moves so the value is stored for the page being left.
        Integer value = new Integer(scrollBar.getValue());
        pageValues.set(pageIndex, value);
    }

    private void goBack() {
        if (pageIndex > 0) {
            saveScrollPosition();
            --pageIndex;
            showPage();
            updateButtons();
        }
    }

    private void goForward() {
        if (pageIndex < pageCount - 1) {
            saveScrollPosition();
            ++pageIndex;
            showPage();
            updateButtons();
        }
    }

    /**
     *  Add a URL to the history and make it the current page.
     *
     *  @param url  URL to add to the history
     */
    public void addPage(URL url) {
        // Nothing to save before the first page is shown.
        if (pageCount > 0) {
            saveScrollPosition();
        }
        // Opening a page from the middle of the history drops the forward pages.
        if (pageIndex < pageCount - 1) {
            // forget what was forward
            pageCount = pageIndex + 1;
        }
        ++pageIndex;
        pageCount = pageIndex + 1;
        // Inserts rather than replaces, so stale entries shift along but remain beyond pageCount.
        urls.add(pageIndex, url);
        pageValues.add(pageIndex, null);
        showPage();
        updateButtons();
    }

    /**
     *  Add a URL to the history and make it the current page.  If resource
     *  URLs are looked up in a base class, this method can be used to search 
     *  for the given URL first in the base class, and if this fails, under 
     *  the absolute address.  A URL #segmentName is appended to the URL 
     *  string searched for in the base class.
     *
     *  @param urlString    URL to add to the history
     */
    public void showUrl(String urlString) {
        try {
            URL url = null;
            if (baseClass != null) {
                // try whether this is a resource in the base class
                int ix = urlString.indexOf('#');
                if (ix < 0) {
                    url = baseClass.getResource(urlString);
                }
                else {
                    url = baseClass.getResource(urlString.substring(0, ix));
                    if (url != null) {
                        url = new URL(url, urlString.substring(ix));
                    }
                }
            }
            // Falls back to treating the string as an absolute URL when no resource matched or
            // there is no base class.
            if (url == null) {
                url = new URL(urlString);
            } 
            addPage(url);
        }
        catch (MalformedURLException x) {
            Dialogs.showError(this, "Bad URL '" + urlString + "': " + 
                ErrorText.describe(x), "Bad URL");
        }
    }


    public void hyperlinkUpdate(HyperlinkEvent ev) {
        // Only clicks navigate; hover enter and exit events are ignored.
        if (ev.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            addPage(ev.getURL());
        }
    }

    public static void main(String[] args) {
        HtmlViewer viewer = new HtmlViewer("HTML Viewer");
        viewer.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent ev) {
                System.exit(0);
            }
        } );
        if (args.length == 0) {
            Dialogs.showError(viewer, "You must provide a URL argument",
                "URL missing");
            // Exits with status 0 even on a missing argument.
            System.exit(0);
        }
        viewer.showUrl(args[0]);
    }
}
