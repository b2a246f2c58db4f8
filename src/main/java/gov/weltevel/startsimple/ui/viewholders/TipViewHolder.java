/*
 * Binds a TipData into a tip page, showing the tip text and its favorite state, and routes
 * favorite and share taps to the delegate together with that page's data.
 */
package gov.weltevel.startsimple.ui.viewholders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.viewmodels.data.TipData;

/**
 * A tip page: its text, with favorite and share buttons.
 */
public class TipViewHolder extends SSViewHolder {
    public interface Delegate {
        void clickFavorite(TipData tipData);

        void clickShare(TipData tipData);
    }

    private final Delegate delegate;

    public TipViewHolder(View view, Delegate delegate) {
        super(view);
        this.delegate = delegate;
    }

    @Override
    public void bindData(Object data) {
        TipData tipData = (TipData) data;
        ((TextView) itemView.findViewById(R.id.text_tip)).setText(tipData.tip.realmGet$text());
        ImageButton btnFavorite = itemView.findViewById(R.id.btn_favorite);
        // The filled favorite icon when isFavorite is true, the outline one otherwise.
        btnFavorite.setImageResource(tipData.isFavorite ? R.drawable.btn_tip_favorite_on : R.drawable.btn_tip_favorite);
        // Listeners are set anew on each bind, so a reused holder reports the tip it now shows
        // rather than an earlier one.
        btnFavorite.setOnClickListener(v -> delegate.clickFavorite(tipData));
        itemView.findViewById(R.id.btn_share).setOnClickListener(v -> delegate.clickShare(tipData));
    }
}
