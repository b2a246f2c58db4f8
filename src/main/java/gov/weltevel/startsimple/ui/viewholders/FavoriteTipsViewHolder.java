/*
 * Shows one food group's title in its own color with a count of tips. Clicks go to the delegate
 * only when that count is above zero.
 */
package gov.weltevel.startsimple.ui.viewholders;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.models.FoodGroup;
import gov.weltevel.startsimple.ui.adapters.data.FoodGroupTipsData;

public class FavoriteTipsViewHolder extends SSViewHolder {
    private FoodGroupTipsData data;
    private final Delegate delegate;

    public FavoriteTipsViewHolder(View itemView, Delegate delegate) {
        super(itemView);
        this.delegate = delegate;
    }

    @Override
    public void bindData(Object data) {
        this.data = (FoodGroupTipsData) data;
        TextView textTitle = itemView.findViewById(R.id.text_title);
        textTitle.setText(this.data.foodGroup.title());
        int foodGroupColor = Color.parseColor(this.data.foodGroup.color());
        textTitle.setTextColor(foodGroupColor);

        TextView textSubtitle = itemView.findViewById(R.id.text_subtitle);
        // The singular form is used only for exactly one: 1 gives "1 tip", while 0 and 2 give "0
        // tips" and "2 tips".
        if (this.data.tips == 1) {
            textSubtitle.setText(this.data.tips + " tip");
        } else {
            textSubtitle.setText(this.data.tips + " tips");
        }

        // Groups with no tips are drawn at half opacity. Otherwise the alpha is reset to full, so
        // recycled rows don't stay faded.
        if (this.data.tips == 0) {
            textTitle.setAlpha(0.5f);
            textSubtitle.setAlpha(0.5f);
        } else {
            textTitle.setAlpha(1f);
            textSubtitle.setAlpha(1f);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on a group with no tips are ignored, matching its faded look.
        if (this.data.tips > 0) {
            delegate.clickFoodGroup(this.data.foodGroup);
        }
    }

    public interface Delegate {
        void clickFoodGroup(FoodGroup foodGroup);
    }
}
