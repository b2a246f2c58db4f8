/*
 * Asks a yes/no question about one food group, whose type comes from the launching intent, showing
 * that group's popup image and lowercased title. Yes finishes with RESULT_OK and an empty intent.
 * No finishes without setting a result, so the caller gets the default RESULT_CANCELED. Both
 * clicks are logged to tracking.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.models.FoodGroup;

public class EmptyPopupActivity extends SSActivity {
    private String foodGroupType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty_popup);

        // With no extras, foodGroupType stays null and is passed to FoodGroup as is.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            foodGroupType = bundle.getString("gov.weltevel.startsimple.food_group");
        }

        FoodGroup foodGroup = new FoodGroup(foodGroupType);

        ImageView imageFoodGroup = findViewById(R.id.image_food_group);
        imageFoodGroup.setImageResource(foodGroup.popupImage());

        TextView textFoodGroup = findViewById(R.id.text_food_group);
        // The title is lowercased before it is put into the string template.
        textFoodGroup.setText(getString(R.string.empty_popup_title, foodGroup.title().toLowerCase()));

        // yes, return an ok result
        Button yesButton = findViewById(R.id.btn_yes);
        addDisposable(RxView.clicks(yesButton).subscribe(click -> {
            application().tracking().log("click_empty_food_group_popup_yes");
            setResult(RESULT_OK, new Intent());
            finish();
        }));

        // no, dismiss
        Button noButton = findViewById(R.id.btn_no);
        addDisposable(RxView.clicks(noButton).subscribe(click -> {
            application().tracking().log("click_empty_food_group_popup_no");
            // No setResult here, so the caller receives RESULT_CANCELED.
            finish();
        }));
    }
}
