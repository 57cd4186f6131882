package app.ui;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal dialog that displays a single message at a time.
 */
public class MessageDialog extends JDialog 
{
  /**
   * String to display at the dialog.
   */
  String message;

  /**
   * String to display at the dialog title bar.
   */
  String title;

  /**
   * The parent frame of this Dialog.
   */
  JFrame parent;

  /**
   * The label used to display the message in the dialog.
   */
  JLabel messageLabel;

  /**
   * Creates a Modal Message Dialog with a message.
   * @param parent JFrame - The parent Frame of this Dialog
   * @param message String - The String message
   * @param title String - The String title
   */
  public MessageDialog(JFrame parent, String message, String title) 
  {
    // Passing true makes the dialog modal, so setVisible(true) blocks until the dialog closes.
    super(parent, true);    // Modal
    this.message = message;
    this.title = title;
    this.parent = parent;
    Container content = getContentPane();
    messageLabel = new JLabel(message);
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());
    // The blank label on the West side acts as a left margin for the message; the East label takes
    // no width.
    mainPanel.add(new JLabel("        "),"West");
    mainPanel.add(new JLabel(""),"East");
    // Added without a constraint, the message label goes to the BorderLayout centre and takes the
    // remaining space.
    mainPanel.add(messageLabel);
    content.add(mainPanel);

    setTitle(title);
    // The size is fixed at 280 by 100 pixels, so a long message is clipped rather than resizing
    // the dialog.
    setSize(280, 100);
    // Must follow setSize so that centring over the parent uses the final dimensions.
    setLocationRelativeTo(parent);
  } 

  /**
   * Sets a new text for the message component.
   * @param message String - The new String message
   */
  public void setMessage(String message) 
  {
    this.message = message;
    // The label is updated directly, so this should be called on the Swing event thread.
    messageLabel.setText(message);
  } 
}
