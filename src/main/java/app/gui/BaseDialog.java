package app.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * A minimal superclass for our dialog boxes.
 */
public class BaseDialog extends JDialog
{
    protected ButtonPanel buttonBar;

    /**
     * Only the first fitSize call packs and resizes; later calls only re-centre the window.
     */
    private boolean sized = false;
    private Window owner;

    public BaseDialog(JFrame owner, String title, boolean modal)
    {
        super(owner, title, modal);
        init(owner, title, modal);
    }

    public BaseDialog(JDialog owner, String title, boolean modal)
    {
        // A non-modal dialog gets no owner window, yet positioning still uses the owner kept by
        // init.
        super(modal ? owner : null, title, modal);
        init(owner, title, modal);
    }

    private void init(Window owner, String title, boolean modal)
    {
        this.owner = owner;
        Container c = this.getContentPane();
        buttonBar = new ButtonPanel();
        c.add(buttonBar, BorderLayout.SOUTH);
    }

    /**
     * Layout the window by packing it, and then ensuring that it is
     * at least as large as the minimum specified, and then centering
     * it on the screen.
     */
    public void fitSize(int minimumWidth, int minimumHeight)
    {
        if (!sized) {
            pack();
            int width = getWidth();
            int height = getHeight();
            // The minimum only enlarges the window and never shrinks the packed size, e.g. packed
            // 250x240 with minimum 300x200 gives 302x240.
            if (width < minimumWidth) width = minimumWidth;
            if (height < minimumHeight) height = minimumHeight;
            // Add a little extra width
            width += 2;
            setSize(width, height);
            sized = true;
        }
        // With no owner the dialog is centred on the screen, e.g. a 1920-wide screen and a
        // 302-wide dialog put x at 809.
        if (owner == null) {
            int width = getWidth();
            int height = getHeight();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            setLocation((int)(screenSize.width-width)/2, (int)(screenSize.height-height)/2);
        } else {
            setLocationRelativeTo(owner);
        }
    }

    /**
     * Size the window based on the default size values.
     */
    public void sizeToDefault()
    {
        fitSize(300, 200);
    }

    /**
     * Center and show the dialog.
     */
    public boolean display()
    {
        // The default size is applied only when the dialog is not already showing.
        if (!isShowing()) sizeToDefault();
        setVisible(true);
        // Always returns false.
        return false;
    }

    /**
     * Close this dialog box.
     */

    public void closeDialog()
    {
        setVisible(false);
    }
}
