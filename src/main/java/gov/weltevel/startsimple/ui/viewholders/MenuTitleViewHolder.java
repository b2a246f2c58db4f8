package gov.weltevel.startsimple.ui.viewholders;

import android.view.View;
import android.widget.TextView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.adapters.data.MenuData;

/**
 * Header row that only shows a title.
 */
public class MenuTitleViewHolder extends SSViewHolder {

    public MenuTitleViewHolder(View view) {
        super(view);
    }

    /**
     * Bind data to the menu entry; in this case just the text label
     * @param modelData Model
     */
    public void bindData(Object modelData) {
        // The model must be a MenuData, or the cast throws ClassCastException.
        MenuData menuData = (MenuData) modelData;
        final TextView titleTextView = itemView.findViewById(R.id.text_title);
        titleTextView.setText(menuData.title);
    }
}
