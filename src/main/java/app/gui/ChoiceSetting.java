package app.gui;

/**
 *  Information about the choices presented in an editable or uneditable 
 *  choice box.
 *
 */
public class ChoiceSetting extends FieldInfo {
    private String[] choices;
    private boolean flag;

    /**
     *  Make ChoiceSetting with the given labels, label name, and label tool
     *  tip.
     *
     *  @param labelName    the name of the label
     *  @param tip  the tool tip for the label
     *  @param choices  array of labels, must not be null
     */
    public ChoiceSetting(String labelName, String tip, String[] choices) {
        super(labelName, tip);
        // Null choices are refused here so getChoices never returns null.
        if (choices == null)
            throw new NullPointerException("OptionGuiInfo - labels");
        this.choices = choices;
        // New choice settings start non-editable, which puts IndexedField bindings into index
        // mode.
        setEditable(false);
    }

    /**
     *  Make ChoiceSetting with the given labels.
     *
     *  @param choices  array of labels
     */
    public ChoiceSetting(String[] choices) {
        this(null, null, choices);
    }

    public String[] getChoices() {
        // Returns the caller's own array, not a copy.
        return choices;
    }
}
