/*
 * Holds a setting row's index, label and on state, all fixed once the object is built.
 */
package gov.weltevel.startsimple.ui.adapters.data;

/**
 * A switchable setting row.
 */
public class SettingData {
    public final int index;
    public final String label;
    public final boolean isSelected;

    public SettingData(int index, String label, boolean isSelected) {
        this.index = index;
        this.label = label;
        this.isSelected = isSelected;
    }
}
