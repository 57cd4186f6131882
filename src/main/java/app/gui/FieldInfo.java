package app.gui;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Configuration information about a field. This object
 * contains values for a field label, tooltip, alignment, 
 * width, enabled and editable.  Width is defined to be 0
 * if the width is to be left at its default value.
 *
 * <p style="color:red">Note: If you update the contents
 * of the FieldInfo, you take responsibility for notifying
 * any components which are using it, unless this is done
 * with one of its accessor methods.</p>
 */

public class FieldInfo {

    /**
     * label, tooltip and alignment may be null, meaning a default; a width of 0 means the default
     * width.
     */
    private String label;
    private String tooltip;
    private String alignment;
    private int width;
    private boolean enabled;
    private boolean editable;
    /**
     * Created lazily on the first addListener; stays null if nobody ever listens.
     */
    private List listeners;

    public FieldInfo(String label, String tooltip)
    {
        this.label = label;
        this.tooltip = tooltip;
        this.enabled = true;
        this.editable = true;
        this.alignment = null;
        this.width = 0;
        this.listeners = null;
    }

    public FieldInfo(String label)
    {
        this(label, null);
    }

    public FieldInfo()
    {
        this(null, null);
    }

    /**
     * Set the field's label
     */
    public void setLabel(String label)
    {
        this.label = label;
    }

    /**
     * Get the field's label
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * Set the field's alignment. Possible values:
     * "right", "left", and "center".  null means default.
     */
    public void setAlignment(String align)
    {
        this.alignment = align;
    }

    /**
     * Get the field's alignment.
     */
    public String getAlignment()
    {
        return alignment;
    }

    /**
     * Set the field's width.
     */
    public void setWidth(int width)
    {
        this.width = width;
    }

    /**
     * Get the field's width.
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * Set the field's tooltip.
     */
    public void setTooltip(String tooltip)
    {
        this.tooltip = tooltip;
    }

    /**
     * Get the field's tooltip.
     */
    public String getTooltip()
    {
        return tooltip;
    }

    /**
     * Is the field enabled?
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Enable or disable the field. This action will notify any registered listeners.
     */
    public void setEnabled(boolean enabled)
    {
        // Setting the same value does nothing and sends no event.
        if (enabled == this.enabled) return;
        this.enabled = enabled;
        if (listeners == null || listeners.size() == 0) return;
        // One event object is shared by all listeners. Listeners are called in the order they were
        // added, on the caller's thread.
        StateChangeEvent e = new StateChangeEvent(this);
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            ((StateListener)i.next()).stateChanged(e);
        }
    }
    /**
     * Add a listener - it will be notified when the enabled state changes.
     */
    public void addListener(StateListener l)
    {
        // The same listener added twice is notified twice.
        if (listeners == null) listeners = new LinkedList();
        listeners.add(l);
    }
    /**
     * Remove a listener.
     */
    public void removeListener(StateListener l)
    {
        if (listeners == null) return;
        // Removes only the first matching entry.
        listeners.remove(l);
    }

    /**
     * Is the field editable?
     */
    public boolean isEditable()
    {
        return editable;
    }

    /**
     * Set whether the field is editable
     */
    public void setEditable(boolean editable)
    {
        // Unlike setEnabled, this notifies no listener.
        this.editable = editable;
    }


}
