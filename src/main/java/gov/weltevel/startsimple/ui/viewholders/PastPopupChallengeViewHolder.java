/*
 * Shows a finished challenge in the popup list: its "Ended" date, title, a top-to-bottom color
 * gradient, and star icons that depend on whether it is official. When the bound data has a badge,
 * its image is downloaded with a Picasso instance built on an OkHttp client from ApiClient. Taps
 * reach clickPopupChallenge only for started challenges whose type is not "undefined".
 */
package gov.weltevel.startsimple.ui.viewholders;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.services.ApiClient;
import gov.weltevel.startsimple.ui.adapters.data.ChallengeData;

import okhttp3.OkHttpClient;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

public class PastPopupChallengeViewHolder extends SSViewHolder {

    public interface Delegate {
        /**
         * Called when a challenge row is clicked
         * @param challenge Challenge
         */
        void clickPopupChallenge(Challenge challenge);
    }

    private final Delegate delegate;
    private Challenge challenge;

    public PastPopupChallengeViewHolder(View view, Delegate delegate) {
        super(view);
        this.delegate = delegate;
    }

    /**
     * Bind the challenge data
     * @param modelData ChallengeData
     */
    public void bindData(Object modelData) {

        ChallengeData challengeData = (ChallengeData) modelData;
        // Kept for onClick's started and type check.
        challenge = challengeData.challenge;

        final TextView statusTextView = itemView.findViewById(R.id.text_status);
        DateTimeFormatter parseFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        DateTimeFormatter outputFormat = DateTimeFormat.forPattern("EEEE, MMM d, yyyy");

        // Same parse as in the plain past-challenge row: endsOn and endTime must together match
        // yyyy-MM-dd HH:mm:ss, or this throws.
        LocalDateTime challengeDateTime = parseFormat.parseLocalDateTime(challenge.realmGet$endsOn() + " " + challenge.realmGet$endTime());
        statusTextView.setText("Ended " + challengeDateTime.toString(outputFormat));

        final TextView titleTextView = itemView.findViewById(R.id.text_title);
        titleTextView.setText(challenge.realmGet$title());

        // The badge may be null. In that case the badge image view is left as it is.
        Badge badge = challengeData.badge;

        if (badge != null) {
            Timber.d("PAST BADGE: %s", badge.realmGet$id());
            ImageView badgeImageView = itemView.findViewById(R.id.image_badge);

            // Badge downloads go through this ApiClient-built OkHttp client, handed to Picasso
            // through OkHttp3Downloader below.
            OkHttpClient client = ApiClient.buildClient((SSApplication)badgeImageView.getContext().getApplicationContext(), true);

            // A separate Picasso instance is built on each bind that has a badge. Its listener
            // logs load failures under the "Picasso" tag.
            Picasso.Builder builder = new Picasso.Builder(badgeImageView.getContext());
            builder.downloader(new OkHttp3Downloader(client));
            builder.listener((picasso, uri, exception) -> Timber.tag("Picasso").e(exception));
            Picasso badgePicasso = builder.build();

            // Picasso loads the URL asynchronously and sets the image on the view when the
            // download finishes.
            badgePicasso
                .load(badge.realmGet$imageUrl())
                .into(badgeImageView);
        } else {
            Timber.d("NO PAST BADGE!!!");
        }

        View gradientView = itemView.findViewById(R.id.view_gradient);

        int[] colors = {
            Color.parseColor(challenge.realmGet$startColor()),
            Color.parseColor(challenge.realmGet$endColor())
        };

        // Vertical gradient, from startColor at the top to endColor at the bottom; colors must
        // parse or parseColor throws.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientView.setBackground(gradientDrawable);

        final ImageView leftStarImageView = itemView.findViewById(R.id.image_left_star);
        final ImageView rightStarImageView = itemView.findViewById(R.id.image_right_star);

        // Official challenges get the white star on both sides; all others get the default star.
        if (challenge.realmGet$isOfficial()) {
            leftStarImageView.setImageResource(R.drawable.challenge_star_white);
            rightStarImageView.setImageResource(R.drawable.challenge_star_white);
        } else {
            leftStarImageView.setImageResource(R.drawable.challenge_star);
            rightStarImageView.setImageResource(R.drawable.challenge_star);
        }
    }

    /**
     * A single item has been clicked
     * @param v View clicked
     */
    @Override
    public void onClick(View v) {
        // must have started and have a valid challenge type
        if (!challenge.hasStarted() || challenge.realmGet$challengeType().equals("undefined")) return;

        // delegate the click event
        delegate.clickPopupChallenge(challenge);
    }
}
