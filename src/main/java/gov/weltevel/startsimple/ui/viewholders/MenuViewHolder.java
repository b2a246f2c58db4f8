package gov.weltevel.startsimple.ui.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.adapters.data.MenuData;

/**
 * Menu entry row. It routes row clicks and clicks on the later icon to separate delegate methods.
 */
public class MenuViewHolder extends SSViewHolder {

    public interface Delegate {
        /**
         * Called when menu entry is clicked
         * @param menuData MenuData
         */
        void clickMenu(MenuData menuData);

        /**
         * Called when the "later" image is clicked
         * @param menuData MenuData
         */
        void clickLater(MenuData menuData);
    }

    private final Delegate delegate;
    private MenuData menuData;

    public MenuViewHolder(View view, Delegate delegate) {
        super(view);
        this.delegate = delegate;
    }

    /**
     * Bind data to the menu entry: icon, title and "later" indicator
     * @param modelData Model
     */
    public void bindData(Object modelData) {
        menuData = (MenuData) modelData;
        final ImageView menuImageView = itemView.findViewById(R.id.image_icon);
        final TextView titleTextView = itemView.findViewById(R.id.text_title);
        // icon must be a drawable resource id.
        menuImageView.setImageResource(menuData.icon);
        titleTextView.setText(menuData.title);

        // the "new" badge is always hidden
        final ImageView newImageView = itemView.findViewById(R.id.image_new);
        newImageView.setVisibility(View.GONE);

        final ImageView laterImageView = itemView.findViewById(R.id.image_later);
        // Set visibility on both branches because a recycled row may still hold the previous
        // entry's state.
        if (menuData.isLater) {
            laterImageView.setVisibility(View.VISIBLE);
        } else {
            laterImageView.setVisibility(View.GONE);
        }
        // The listener is attached even when the icon is hidden. A GONE view receives no clicks,
        // so it only fires when visible.
        laterImageView.setOnClickListener((v) -> delegate.clickLater(menuData));
    }

    /**
     * A single menu item has been clicked
     * @param v View clicked
     */
    @Override
    public void onClick(View v) {
        // menuData is null if the row is clicked before the first bind.
        delegate.clickMenu(menuData);
    }
}
