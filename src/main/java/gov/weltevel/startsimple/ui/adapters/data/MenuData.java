package gov.weltevel.startsimple.ui.adapters.data;

/**
 * A row of a menu: an entry with its icon, a section title, or a divider.
 */
public class MenuData {
    public final int index;
    public final int icon;
    public final String title;
    public final boolean isLater;
    public final boolean isDivider;
    public final boolean isTitle;
    public final boolean isNew;

    public MenuData(int index, int icon, String title, boolean isLater, boolean isDivider, boolean isTitle, boolean isNew) {
        this.index = index;
        this.icon = icon;
        this.title = title;
        this.isLater = isLater;
        this.isDivider = isDivider;
        this.isTitle = isTitle;
        this.isNew = isNew;
    }
}
