package app.menu;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.Stack;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

import app.ui.MessageDialogs;

public class HelpDialog extends JDialog {

	Stack forwardStack;
	Stack backStack;
	String currentPage;
	JEditorPane pageView;
	JButton backButton;
	JButton forwardButton;
	JButton closeButton;
	/**
	 * Every help page is resolved under this folder relative to the resource class.
	 */
	String helpRoot = "newhelp/";
	String errorTitle;
	static JFrame parent;
	static Class resourceClass;


	public HelpDialog(JFrame frame, Class callingClass) {

		parent = frame;
		resourceClass = callingClass;
		errorTitle = MessageDialogs.getErrorTitle();

		setTitle(MainFrame.getAppName() + ": Help");
		backButton = new JButton ("Back");
		forwardButton = new JButton ("Forward");
		closeButton = new JButton("Close");
		pageView = new JEditorPane();
		pageView.setEditable(false);
		pageView.setEditorKit(new HTMLEditorKit());

		JPanel buttonPanel = new JPanel();
		JPanel pagePanel = new JPanel();

		buttonPanel.add(backButton);
		buttonPanel.add(forwardButton);
		buttonPanel.add(closeButton);

		pagePanel.add(new JScrollPane(pageView));

		buttonPanel.setLayout(new BoxLayout(
			buttonPanel, BoxLayout.X_AXIS));
		pagePanel.setLayout(new BoxLayout(
			pagePanel, BoxLayout.X_AXIS));

		Container contentPane = getContentPane();

		contentPane.setLayout(new BoxLayout(
			contentPane, BoxLayout.Y_AXIS));
		contentPane.add(buttonPanel);
		contentPane.add(pagePanel);

		setSize(700, 500);

		// When a link is activated, we do the following:
		// 1. push the current page onto the backStack
		// 2. ensure the back button is enabled
		// 3. change the current page to the link URL
		// 4. load the new page into the view pane

		pageView.addHyperlinkListener(
			new HyperlinkListener() {
				public void hyperlinkUpdate
					(HyperlinkEvent e) {

					String page = "";

					// Only activated links to jar or file URLs are followed; hover events and
					// other protocols are ignored.
					if (e.getEventType()
						!= HyperlinkEvent.
						EventType.ACTIVATED) {
						return;
					}
					if (!e.getURL().getProtocol().
						equals("jar")
						&& !e.getURL().getProtocol().
						equals("file")) {
						return;
					}
					try {
						// The current page is pushed before loading, so Back returns here even if
						// the load fails; a new link ends the pages Forward would go to. The new
						// current page is the resolved URL's part under the help root, so Back and
						// Forward find it again whatever the link text was.
						backStack.push(currentPage);
						backButton.setEnabled(true);
						forwardStack.clear();
						forwardButton.setEnabled(false);
						page = e.getURL().toString();
						page = page.substring(page.lastIndexOf(helpRoot) + helpRoot.length());
						currentPage = page;
						pageView.setPage(e.getURL());

					} catch (IOException exc) {
						String msg = "Can't display page: " +
							helpRoot + page;
						MessageDialogs.showMessage(
							parent, msg, errorTitle);
					}
				}
			}
		);

		// When the back button is clicked, we do the following:
		// 1. make sure there is at least one page on the back stack
		// 2. ensure the forward button is enabled
		// 3. push the current page onto the forwardStack
		// 4. pop the top page from the backStack and set it as the current page
		// 5. load the current page into the view pane

		backButton.addActionListener(
			new ActionListener() {
				public void actionPerformed
					(ActionEvent ev) {

					String page = "";

					if (backStack.size() < 1) {
						return;
					}
					// Popping the last entry leaves the stack empty, so the button is disabled
					// before the pop.
					if (backStack.size() == 1) {
						backButton.setEnabled(false);
					}
					forwardStack.push(currentPage);
					forwardButton.setEnabled(true);
					page = (String)backStack.pop();
					currentPage = page;

					try {
						loadPage(page);
					} catch (IOException e) {
						// Ignore exception:
						// already shown by loadPage
					}
				}
			}
		);

		// Steps for forward button: 1. make sure there is at least
		// one page on the forward stack 2. ensure the back button is
		// enabled 3. push the current page onto the back stack
		// 4. pop the top page off the forward stack and set it as
		// the current page 5. load the current page into the view pane

		forwardButton.addActionListener(
			new ActionListener() {
				public void actionPerformed
					(ActionEvent ev) {

					String page = "";

					if (forwardStack.size() < 1) {
						return;
					}
					// Same rule as Back: the button is disabled when its last entry is about to be
					// taken.
					if (forwardStack.size() == 1) {
						forwardButton.setEnabled(false);
					}
					backStack.push(currentPage);
					backButton.setEnabled(true);
					page = (String)forwardStack.pop();
					currentPage = page;

					try {
						loadPage(page);
					} catch (IOException e) {
						// Ignore exception: already shown by loadPage
					}
				}
			}
		);

		closeButton.addActionListener(
			new ActionListener() {
				public void actionPerformed
					(ActionEvent ev) {

					setVisible(false);
				}
			}
		);
	}

	// Method to show a help page. The dialog can be in
	// any state when this is invoked. We do the following:
	// 1. create the forward and back stacks afresh : any
	//	pushed aside by a previous call are effectively
	//	deleted
	// 2. disable the forward and back buttons and then
	//	attempt to display the page
	// 3. if that has not thrown an exception, make it the
	//	current page and show the dialog; if it has, the
	//	dialog stays hidden

	void showPage(String page) {

		// The stacks are created here and not in the constructor, so a Back or Forward click
		// before the first showPage would find them null.
		backStack = new Stack();
		forwardStack = new Stack();
		backButton.setEnabled(false);
		forwardButton.setEnabled(false);
		try {
			loadPage(page);
			currentPage = page;
			setVisible(true);
		} catch (IOException e) {
			// Ignore exception: already handled by
			// loadPage()
		}
	}

	// Loads the given help page into the view pane. If the
	// page can't be displayed, a message is shown and the
	// exception is rethrown.

	private void loadPage(String page) throws IOException {

		URL url = null;
		
		try {
			url = resolveUrl(page);
			pageView.setPage(url);
		} catch (IOException e) {
			String msg = "Can't display page: " +
				helpRoot + page;
			MessageDialogs.showMessage
				(parent, msg, errorTitle);
			throw e;
		}
	}
	
	// Builds the page URL from the resource without any
	// intra-page reference, then resolves the part from the
	// last '#' on against it.

	private URL resolveUrl(String page) throws IOException{
		
		String primary = page;
		String intra = "";
		URL url = null;
		
		// The loop keeps the last '#', so "a.html#x#y" splits into "a.html" and "#y".
		for (int i = 0; i < page.length(); ++i) {
			if (page.charAt(i) == '#') {
				primary = page.substring(0, i);
				intra = page.substring(i);
			}
		}

		// getResource returns null when the page is missing; a null base is then passed on to URL
		// or to setPage.
		url = resourceClass.getResource(helpRoot + primary);

		if (!intra.equals("")) {
			url = new URL(url, intra);
		}
		
		return url;
	}
	
}
