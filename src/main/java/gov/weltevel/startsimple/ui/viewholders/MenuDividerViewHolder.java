package gov.weltevel.startsimple.ui.viewholders;

import android.view.View;

/**
 * Divider row with no content.
 */
public class MenuDividerViewHolder extends SSViewHolder {

    public MenuDividerViewHolder(View view) {
        super(view);
    }

    /**
     * Dividers have no data to bind
     * @param modelData Model
     */
    public void bindData(Object modelData) {
        // do nothing
    }
}
