/*
 * Menu item that listens to its own clicks, so subclasses put their handling in actionPerformed; a
 * null tooltip leaves the tooltip unset.
 */
package app.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * A menu item which handles its own action events.
 */
public abstract class ActionMenuItem extends JMenuItem implements ActionListener
{

    public ActionMenuItem(String name, String tooltip)
    {
        super(name);
        if (tooltip != null) setToolTipText(tooltip);
        addActionListener(this);
    }

    public abstract void actionPerformed(ActionEvent e);

}
