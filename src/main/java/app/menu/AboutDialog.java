package app.menu;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ImageProducer;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import app.registration.Registration;

public class AboutDialog extends JDialog
{
    /**
     * Registration detail lines for the text area; entries 0 to 4 are always read, and entry 5 is
     * shown only when the array has exactly six entries.
     */
    String[] textLines;
    
    static Class modSlaveSimClass;
    
    AboutDialog (JFrame parent)
    {
        super (parent);
        Container content;
        JButton closeButton;
        JPanel titlePanel;      // Contains the logo
        JPanel buttonPanel;     // Contains the close button
        Image image;
        ImageProducer source;

        content = getContentPane();
        content.setLayout (new BoxLayout (content, BoxLayout.Y_AXIS));

        setTitle ("About " + MainFrame.getAppName());
        
        // The path has no leading slash, so Class.getResource resolves it relative to the anchor
        // class's package. If the class cannot be found, loadClass throws an Error and
        // construction stops.
        URL imageURL = (modSlaveSimClass == null ? (modSlaveSimClass = loadClass("modslavesim.ModSlaveSim")):modSlaveSimClass).getResource
            ("newhelp/wingpath.gif");
        
        // Create panel to contain the logo image
        source = null;
        try
        {
            // The cast expects the URL's content handler to return an ImageProducer for the GIF.
            // Any exception, including a failed cast, is swallowed and leaves source null.
            source = (ImageProducer)imageURL.getContent();
        }
        catch (Exception ex)
        {
        }
        image = Toolkit.getDefaultToolkit().createImage (source);   

        LogoComponent logo = new LogoComponent (image);

        titlePanel = new JPanel();
        
        titlePanel.setSize (300, 100);
        
        titlePanel.setLayout (new BoxLayout (titlePanel, BoxLayout.Y_AXIS));
        titlePanel.setBackground (Color.white);
        titlePanel.add (logo);
        
        JPanel logoPanel = new JPanel();
        logoPanel.setBackground (Color.white);

        JLabel appTitle = new JLabel ("ModSlaveSim 1.11");
        appTitle.setFont (appTitle.getFont().deriveFont (Font.BOLD,20));
        logoPanel.add (appTitle);
        
        content.add (titlePanel);
        content.add (logoPanel);

        // About text panel
        final JTextArea textArea = new JTextArea (20, 45);
        textArea.setEditable (false);
        
        textLines = Registration.getRegistrationDetails(27);

        // The runs of spaces after each line break indent the text by hand, since a JTextArea has
        // no alignment setting of its own.
        textArea.append ("\n                                 ");
        textArea.append ("Copyright (C) Example Software Limited 2003");
        textArea.append ("\n                                             ");
        textArea.append ("All Rights Reserved");
        textArea.append ("\n\n                                 ");
        textArea.append (textLines[0]);
        textArea.append ("\n                                   ");
        textArea.append (textLines[1]);
        textArea.append ("\n                                   ");
        textArea.append (textLines[2]);
        textArea.append ("\n                                   ");
        textArea.append (textLines[3]);
        textArea.append ("\n                                   ");
        textArea.append (textLines[4]);
        if (textLines.length == 6)
        {
            textArea.append ("\n                                 ");
            textArea.append (textLines[5]);
        }
        textArea.append ("\n\n                                 ");
        textArea.append ("Environment:");
        textArea.append ("\n                                     ");
        
        // System.getProperty throws SecurityException when a security manager refuses access. The
        // catch then skips everything after that point, including the serial-library check and the
        // contact lines, so the text would end just after "Environment:".
        try //  Will fail if security manager flags it
        {
            textArea.append (System.getProperty("os.name"));
            textArea.append (" ");
            textArea.append (System.getProperty("os.version"));
            textArea.append (" ");
            textArea.append (System.getProperty("os.arch"));
            textArea.append ("\n                                     ");
            textArea.append (System.getProperty("java.vm.vendor"));
            textArea.append (" ");
            textArea.append (System.getProperty("java.vm.version"));
            textArea.append ("\n                                     ");
            textArea.append (System.getProperty("java.home"));
            textArea.append ("\n                                     ");  
            
            try
            {
                // Presence of the serial library is probed by loading one of its classes by name.
                // A missing class becomes a line of text instead of an error.
                Class.forName("javax.comm.SerialPort");
                textArea.append ("Communications API is installed");    
            }
            catch (ClassNotFoundException e)
            {
                textArea.append ("Communications API is NOT installed");    
            }
            textArea.append ("\n\n                                 ");
            textArea.append ("Web site: http://www.vendor.example");
            textArea.append ("\n                                 ");
            textArea.append ("Email: support@vendor.example");    
            textArea.append ("\n");  
        }
        catch (SecurityException se)
        {
        }

        // Add buttons
        closeButton = new JButton ("Close");
        buttonPanel = new JPanel();
        buttonPanel.add (closeButton);

        // Add event listeners
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Close only hides the dialog, so the same instance, with its text already built,
                // can be shown again.
                setVisible(false);
            }
        });

        content.add (textArea);
        content.add (buttonPanel);
        
        // pack sizes the dialog from its children's preferred sizes, so the 20-row by 45-column
        // text area mostly decides its size.
        pack();
    }

    public void reloadText()
    {
        // Refreshes only the array; text already appended to the text area stays as it was.
        textLines = Registration.getRegistrationDetails(27);
    }
    
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
