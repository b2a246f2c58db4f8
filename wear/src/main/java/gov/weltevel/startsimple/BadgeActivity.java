/*
 * Shows one earned badge. It reads the Badge parcelled under the "badge" extra, puts its name on
 * the text view and its bitmap, when there is one, on the front image. It then runs a
 * FlipAnimation, built from the back and front images, on the root view. FoodGroupActivity starts
 * it with that extra once it has built the badge from a data-layer event.
 */
package gov.weltevel.startsimple;

import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import gov.weltevel.startsimple.models.Badge;

public class BadgeActivity extends WearableActivity {
    private static final String TAG = "BadgeActivity";
    private Badge badge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_badge);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            badge = bundle.getParcelable("badge");
        }

        View root = findViewById(R.id.view_badge_root);
        ImageView front = findViewById(R.id.image_badge_front);
        ImageView back = findViewById(R.id.image_badge_back);
        TextView nameText = findViewById(R.id.text_name);

        nameText.setText(badge.name);
        // Without a bitmap, the front image keeps whatever its layout sets.
        if (badge.image != null) {
            front.setImageBitmap(badge.image);
        }

        FlipAnimation animation = new FlipAnimation(back, front);
        root.startAnimation(animation);

        // Enables Always-on
        setAmbientEnabled();
    }
}
