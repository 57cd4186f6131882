package app.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 *  A ButtonPanel which lays out buttons in a single column.
 */
public class GridButtonPanel extends ButtonPanel {

    private static final int PADDING = 10;
    private static final int SPACING = 10;

    private int width;
    private int height;
    private GridBagConstraints constraints;
    private GridBagLayout layout = new GridBagLayout();

    /**
     *  Create a grid button panel with a single column.
     *
     *  @param width maximum width for button panel
     */
    public GridButtonPanel(int width) {
        setLayout(layout);
        constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.insets = new Insets(PADDING, PADDING, PADDING, PADDING);
        constraints.anchor = GridBagConstraints.CENTER;
        // Every cell shares this constraints object; its gridy is bumped after each add, so each
        // button lands one row below the last.
        this.width = width + 2 * PADDING;
        this.height = PADDING;
        updateSize();
    }

    private void updateSize() {
        // Width stays fixed while the height can stretch without limit.
        setMaximumSize(new Dimension(width, Integer.MAX_VALUE));
        setPreferredSize(new Dimension(width, height));
        setMinimumSize(new Dimension(width, height));
    }

    /**
     *  Add a button to the panel at the bottom.
     *
     *  @param label    button label
     *  @param tip button tooltip, or null for none
     *  @param listener listener to add
     *
     *  @return the button
     */
    public JButton addButton(String label, String tip, ActionListener listener) {
        JButton button = super.addButton(label, tip, listener);
        layout.setConstraints(button, constraints);
        constraints.gridy++;
        // Height begins at PADDING and grows by each button's preferred height plus SPACING, e.g.
        // two 25-pixel buttons give 10 + 35 + 35 = 80.
        height += button.getPreferredSize().height + SPACING;
        updateSize();
        return button;
    }

}
