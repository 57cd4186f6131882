package app.gui;

/**
 *  Interface implemented by gui bindings for data fields.
 */
public interface ValueBinding {
    /**
     * Registers with the widget and model and syncs the widget from the model.
     */
    void attach();
    void detach();
    void updateField();

    /**
     *  Commit the change from the GUI to the data model and let the 
     *  value binding verify the latter.
     *
     *  @return whether the commit was successful
     */
    boolean commit();
}
