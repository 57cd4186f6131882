package app.gui;

/**
 * Configuration information about a RecordPanel which is a bit
 * more extensive than the configuration information needed for
 * a Record.  It contains information which is to be displayed
 * on the screen.  Like the Record, it should be considered
 * effectively immutable while being used!  If there are two or
 * more objects devoted to the same record, they should share
 * the same RecordGuiInfo.
 */

public class RecordGuiInfo extends FieldInfo {

    private String title;
    private String[] tags;
    private FieldInfo[] fieldInfos;

    /**
     * Create a RecordGuiInfo for the given array of tags and field info.
     * The two arrays must have the same length.
     */

    public RecordGuiInfo(String[] tags, FieldInfo[] fieldInfo)
    {
        // Throws if the lengths differ, since getFieldInfo pairs tags and fieldInfos by index.
        if (tags.length != fieldInfo.length) {
            throw new IllegalArgumentException("RecordGuiInfo: tags.length != guiInfo.length");
        }
        // The arrays are kept without copying, so changes made by the caller show up here.
        this.tags = tags;
        this.fieldInfos = fieldInfo;
        title = null;
    }

    /**
     * Set the RecordPanel's title
     */
    public void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * Get the RecordPanel's title, or null if it has not been set.
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Get the field tags
     */
    public String[] getTags()
    {
        return tags;
    }

    /**
     * Get the field info object associated with the given field tag.
     * Returns null if the tag isn't there.
     */
    public FieldInfo getFieldInfo(String tag)
    {
        for (int i = 0; i < tags.length; i++) {
            // Returns the first match; a duplicate tag after it is never reached.
            if (tags[i].equals(tag)) return fieldInfos[i];
        }
        return null;
    }

    /**
     * Set the enabled state of all of the fields in the record. Optionally
     * also set it on every field of any RecordGuiInfos that we find among
     * our fields.
     */
    public void setAllEnabled(boolean enabled, boolean recurseDeep)
    {
        for (int i = 0; i < fieldInfos.length; i++) {
            FieldInfo fi = fieldInfos[i];
            fi.setEnabled(enabled);
            // A nested info gets the state from its own setEnabled first; then its fields are set
            // one level down only, because setEnabledDeep passes false.
            if (recurseDeep && (fi instanceof RecordGuiInfo)) ((RecordGuiInfo)fi).setEnabledDeep(enabled);
        }
    }

    /**
     * Set the enabled state of every field in the record. Does not
     * recurse to any RecordGuiInfo subfields.
     */
    public void setEnabledDeep(boolean enabled)
    {
        setAllEnabled(enabled, false);
    }

}
