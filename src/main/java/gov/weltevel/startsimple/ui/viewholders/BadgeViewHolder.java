/*
 * Binds one badge tile: it loads the earned or incomplete image through a Picasso instance backed
 * by the app's OkHttp client, shows an earnings circle for repeatable badges, tints it with the
 * badge color and sets the title. The bound BadgeData is kept so a click can pass its badge to the
 * Delegate.
 */
package gov.weltevel.startsimple.ui.viewholders;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.services.ApiClient;
import gov.weltevel.startsimple.ui.adapters.data.BadgeData;

import okhttp3.OkHttpClient;

import timber.log.Timber;

public class BadgeViewHolder extends SSViewHolder {
    private BadgeData badgeData;
    private final Delegate delegate;

    public BadgeViewHolder(@NonNull View itemView, Delegate delegate) {
        super(itemView);
        this.delegate = delegate;
    }

    @Override
    public void bindData(Object data) {
        this.badgeData = (BadgeData) data;
        ImageView imageBadge = itemView.findViewById(R.id.image_badge);
        View viewBadgeCircle = itemView.findViewById(R.id.view_badge_circle);
        TextView textBadgeCircle = itemView.findViewById(R.id.text_badge_circle);

        SSApplication app = (SSApplication) imageBadge.getContext().getApplicationContext();

        // Earned badges load the regular image URL, with the badge's generic image shown while
        // loading and on failure; load errors are logged under the Picasso tag.
        if (badgeData.hasEarned) {
            OkHttpClient client = ApiClient.buildClient(app, true);
            Picasso picasso = new Picasso.Builder(imageBadge.getContext())
                    .downloader(new OkHttp3Downloader(client))
                    .listener((picasso1, uri, exception) -> Timber.tag("Picasso").e(exception)).build();
            picasso.load(badgeData.badge.realmGet$imageUrl())
                    .placeholder(badgeData.badge.genericImage())
                    .error(badgeData.badge.genericImage())
                    .into(imageBadge);

            textBadgeCircle.setText(String.valueOf(badgeData.earnings));
            // The count circle appears only for badges that can be earned more than once and have
            // been earned at least twice. For example, earnings 2 on a non-single badge shows "2",
            // while earnings 1 hides the circle.
            if (!badgeData.badge.realmGet$isSingle() && badgeData.earnings > 1) {
                viewBadgeCircle.setVisibility(View.VISIBLE);
            } else {
                viewBadgeCircle.setVisibility(View.GONE);
            }

            // With a null or empty color string, the stroke and text color are left as they
            // currently are.
            if (badgeData.badge.realmGet$color() != null && badgeData.badge.realmGet$color().length() > 0) {
                int color = Color.parseColor(badgeData.badge.realmGet$color());
                // Converts a 4dp stroke width to pixels for the screen density, for example 8 px
                // at a density of 2.0.
                int thickness = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, viewBadgeCircle.getResources().getDisplayMetrics()));
                // Changes the circle's existing background drawable in place, which requires the
                // layout to give it a GradientDrawable background or the cast fails.
                GradientDrawable gradientDrawable = (GradientDrawable) viewBadgeCircle.getBackground();
                gradientDrawable.setStroke(thickness, color);
                textBadgeCircle.setTextColor(color);
            }

        } else {
            OkHttpClient client = ApiClient.buildClient(app, true);
            Picasso picasso = new Picasso.Builder(imageBadge.getContext())
                    .downloader(new OkHttp3Downloader(client))
                    .listener((picasso1, uri, exception) -> Timber.tag("Picasso").e(exception)).build();
            // Unearned badges use the incomplete image when one exists. Otherwise any pending load
            // into the view on the default Picasso instance is cancelled and the generic image is
            // set directly.
            if (badgeData.badge.realmGet$incompleteImageUrl() != null) {
                picasso.load(badgeData.badge.realmGet$incompleteImageUrl())
                        .placeholder(badgeData.badge.genericImage())
                        .error(badgeData.badge.genericImage())
                        .into(imageBadge);
            } else {
                Picasso.get().cancelRequest(imageBadge);
                imageBadge.setImageResource(badgeData.badge.genericImage());
            }
            // The count circle is always hidden for unearned badges.
            viewBadgeCircle.setVisibility(View.GONE);
        }

        TextView textBadge = itemView.findViewById(R.id.text_title);
        textBadge.setText(badgeData.badge.realmGet$title());
    }


    @Override
    public void onClick(View v) {
        delegate.clickBadge(badgeData.badge);
    }

    public interface Delegate {
        void clickBadge(Badge badge);
    }
}
