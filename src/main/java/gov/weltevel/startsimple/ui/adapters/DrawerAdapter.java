/*
 * Three-type menu list: each MenuData row becomes a divider, a section title or a tappable entry,
 * and only entries receive the delegate.
 */
package gov.weltevel.startsimple.ui.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.adapters.data.MenuData;
import gov.weltevel.startsimple.ui.viewholders.MenuDividerViewHolder;
import gov.weltevel.startsimple.ui.viewholders.MenuTitleViewHolder;
import gov.weltevel.startsimple.ui.viewholders.MenuViewHolder;
import gov.weltevel.startsimple.ui.viewholders.SSViewHolder;

import java.util.List;

/**
 * A menu: entries, section titles and dividers.
 */
public class DrawerAdapter extends SSAdapter {
    public interface Delegate extends MenuViewHolder.Delegate {
    }

    /**
     * These view type ids are returned by getItemViewType and matched in onCreateViewHolder.
     */
    private static final int MENU = 0;
    private static final int TITLE = 1;
    private static final int DIVIDER = 2;

    private final Delegate delegate;

    public DrawerAdapter(Delegate delegate) {
        this.delegate = delegate;
    }

    public void takeData(List<MenuData> menu) {
        setRows(menu);
    }

    @Override
    public int getItemViewType(int position) {
        MenuData menuData = (MenuData) rows.get(position);
        // Divider wins over title, so a row with both flags set is drawn as a divider, and a row
        // with neither flag is a menu entry.
        return menuData.isDivider ? DIVIDER : menuData.isTitle ? TITLE : MENU;
    }

    @NonNull
    @Override
    public SSViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case DIVIDER:
                return new MenuDividerViewHolder(inflate(parent, R.layout.viewholder_menu_divider));
            case TITLE:
                return new MenuTitleViewHolder(inflate(parent, R.layout.viewholder_menu_title));
            // Any unmatched type falls through to a menu entry, the only holder given the
            // delegate.
            default:
                return new MenuViewHolder(inflate(parent, R.layout.viewholder_menu), delegate);
        }
    }
}
