/*
 * A logger that appends lines to a text area in a non-modal dialog and keeps the view scrolled to
 * new output. A Swing Timer ticks every 100 ms; for 500 ms after each append it moves the scroll
 * bar to its end unless the user is dragging it. The nested dialog creates the text area and
 * scroll pane and stores them in the outer instance's fields, which the TraceLog constructor does
 * before any line can be appended.
 */
package app.menu;

import app.util.Logger;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

public class TraceLog extends Logger
	implements ActionListener {

	TraceDialog traceDialog;
	private JScrollPane scrollPane;
	private JScrollBar scrollBar;
	JTextArea traceArea;
	/**
	 * Starts at 0, so the timer does not scroll until the first append.
	 */
	private long lastWriteTime;
	private MainFrame owner;
	private String lineSeparator;

	/**
	 * Static nested class, so it receives the TraceLog explicitly and fills that instance's
	 * traceArea, scrollPane and scrollBar.
	 */
	static class TraceDialog extends JDialog {
		private final TraceLog traceLog;
		TraceDialog(TraceLog traceLog) {
			// The final false makes the dialog non-modal, so the main window stays usable while
			// the trace is shown.
			super(traceLog.owner, MainFrame.getAppName() + " - Trace output", false);
			this.traceLog = traceLog;
			JButton clear = new JButton ("Clear");
			clear.setToolTipText("Clear Trace");
			JButton close = new JButton("Close");
			JButton help = new JButton("Help");

			JPanel buttonPanel = new JPanel();
			buttonPanel.add(clear);
			buttonPanel.add(close);
			buttonPanel.add(help);

			clear.addActionListener(
				new ActionListener() {
					public void actionPerformed
						(ActionEvent ev) {

						traceLog.traceArea.setText("");
					}
				}
			);

			close.addActionListener(
				new ActionListener() {
					public void actionPerformed
						(ActionEvent ev) {

						setVisible(false);
					}
				}
			);

			help.addActionListener(
				new ActionListener() {
					public void actionPerformed
						(ActionEvent ev) {

						MainFrame.getHelpDialog().showPage
							("tracing.html");
					}
				}
			);

			traceLog.traceArea = new JTextArea(17, 43);
			traceLog.traceArea.setEditable(false);
			
			traceLog.scrollPane = new JScrollPane(traceLog.traceArea);
			traceLog.scrollBar = traceLog.scrollPane.getVerticalScrollBar();
			
			JPanel scrollPanel = new JPanel();
			scrollPanel.setLayout(new BoxLayout
					(scrollPanel, BoxLayout.Y_AXIS));

			scrollPanel.add(traceLog.scrollPane);
			scrollPanel.add(buttonPanel);

			Container contentPane = getContentPane();
			contentPane.add(scrollPanel);

			setLocationRelativeTo(traceLog.owner);

			pack();
		}
	}

	public TraceLog(MainFrame owner) {
		// Must be set before the TraceDialog is built, because the dialog's super call and its
		// placement read owner.
		this.owner = owner;
		
		lineSeparator = System.getProperty("line.separator");
		lastWriteTime = 0;

		traceDialog = new TraceDialog(this);

		new Timer(100, this).start();
	}

	// Keeps the view scrolled to the end shortly after a write,
	// unless the user is dragging the scroll bar
	public void actionPerformed(ActionEvent ev) {
	
		// Example: after a write at t=1000 ms, ticks up to t=1499 scroll to the end, so about five
		// ticks follow each write.
		if (System.currentTimeMillis() < lastWriteTime + 500
		&& !this.scrollBar.getValueIsAdjusting()) {
			this.scrollBar.setValue(
				this.scrollBar.getMaximum());
		}

		return;
	}
	
	protected void appendLine(String message) {

		traceArea.append(message + lineSeparator);
		// Stamped after appending, so the next timer ticks scroll to the newly added text.
		lastWriteTime = System.currentTimeMillis();

		return;
	}

	public String getText() {
	
		return traceArea.getText();
	}

	/**
	 * Showing and hiding only change visibility; the collected text stays in the area until Clear
	 * is pressed.
	 */
	public void show() {

		traceDialog.setVisible(true);
		
		return;
	}

	public void hide() {

		traceDialog.setVisible(false);

		return;
	}

}
