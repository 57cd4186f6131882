/*
 * Empty FieldInfo subtype; ValueTableModel shows its columns as Boolean check boxes.
 */
package app.gui;

public class BooleanSetting extends FieldInfo {
}
