package app.menu;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * Paints the logo image; an image without a source paints nothing.
 */
public class LogoComponent extends JComponent
{
    Image image;

    public LogoComponent (Image image)
    {
        this.image = image;
        // Always asks for 300x100, whatever the size of the image.
        setPreferredSize (new Dimension (300, 100));
    }

    public void paintComponent (Graphics g)
    {
        // The image must not be null; an image without a source leaves the area unpainted.
        if (image.getSource() != null)
            g.drawImage (image, 0, 0, this);
    }
}
