package app.gui;

import java.awt.Dimension;

import javax.swing.Box;

public class Spacer extends Box.Filler {
    /**
     *  Create filler component with the given dimensions.
     *
     *  @param dim  dimessions of the filler
     */
    public Spacer(Dimension dim) {
        super(new Dimension(0, 0), dim, 
            new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
    }

    /**
     *  Create filler component with the given width and height.
     *
     *  @param width    width of the filler
     *  @param height   height of the filler
     */
    public Spacer(int width, int height) {
        this(new Dimension(width, height));
    }
}
