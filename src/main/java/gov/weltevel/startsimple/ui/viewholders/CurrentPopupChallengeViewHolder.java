/*
 * Binds a challenge card for a popup list. It parses the start time from stored date and time
 * strings and picks a status line plus a join, view or completed label. It also loads the
 * challenge badge image, paints a top-to-bottom gradient and chooses white or regular stars. The
 * bound ChallengeData is kept so a click can pass its challenge to the Delegate.
 */
package gov.weltevel.startsimple.ui.viewholders;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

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

public class CurrentPopupChallengeViewHolder extends SSViewHolder {
    private ChallengeData challengeData;
    private final Delegate delegate;

    public CurrentPopupChallengeViewHolder(@NonNull View itemView, Delegate delegate) {
        super(itemView);
        this.delegate = delegate;
    }

    @Override
    public void bindData(Object data) {
        this.challengeData = (ChallengeData) data;

        Challenge challenge = challengeData.challenge;

        TextView textStatus = itemView.findViewById(R.id.text_status);
        TextView textAction = itemView.findViewById(R.id.text_action);
        ImageView imageArrow = itemView.findViewById(R.id.image_arrow);
        ImageView imageLocked = itemView.findViewById(R.id.image_locked);

        DateTimeFormatter dateTimeformat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE, MMM d");
        // The date and time strings are joined with a space and parsed with the pattern above, so
        // startsOn must be yyyy-MM-dd and startTime HH:mm:ss; Joda throws IllegalArgumentException
        // for anything else. Parsing runs before the branches, so it happens even when the update
        // branch is taken.
        LocalDateTime startsAt = dateTimeformat.parseLocalDateTime(challenge.realmGet$startsOn() + " " + challenge.realmGet$startTime());
        // Device local time, compared without a time zone against the parsed start.
        LocalDateTime now = new LocalDateTime();
        // An app-update requirement takes precedence. Otherwise a start after now shows a locked
        // "Begins" line and hides the action.
        if (challenge.needsAppUpdate(itemView.getContext())) {
            textStatus.setText("Update app to take the challenge");
            textStatus.setTextColor(ContextCompat.getColor(textStatus.getContext(), R.color.challenge_light_gray));
            textAction.setVisibility(View.GONE);
            imageArrow.setVisibility(View.GONE);
            imageLocked.setVisibility(View.VISIBLE);
        } else if (startsAt.isAfter(now)) {
            textStatus.setText("Begins " + startsAt.toString(formatter));
            textAction.setVisibility(View.GONE);
            imageArrow.setVisibility(View.GONE);
            imageLocked.setVisibility(View.VISIBLE);
        } else {
            // The end time is parsed only in the started branch, under the same format rules as
            // the start.
            LocalDateTime endsAt = dateTimeformat.parseLocalDateTime(challenge.realmGet$endsOn() + " " + challenge.realmGet$endTime());
            textStatus.setText("Ends " + endsAt.toString(formatter));
            // Users who are not enrolled see a join label; enrolled users see completed or view
            // depending on completion.
            if (challengeData.isEnrolled) {
                if (challengeData.hasCompleted) {
                    textAction.setText(R.string.challenge_completed);
                    textAction.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorPrimary));
                } else {
                    textAction.setText(R.string.challenge_view);
                    textAction.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.challenge_progress_end));
                }
            } else {
                textAction.setText(R.string.challenge_join);
                textAction.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.challenge_progress_end));
            }
            textAction.setVisibility(View.VISIBLE);
            imageArrow.setVisibility(View.VISIBLE);
            imageLocked.setVisibility(View.GONE);
        }

        TextView textTitle = itemView.findViewById(R.id.text_title);
        TextView textDescription = itemView.findViewById(R.id.text_description);
        textTitle.setText(challenge.realmGet$title());
        textDescription.setText(challenge.realmGet$description());

        // This load sets no placeholder or error image; load failures are logged under the Picasso
        // tag.
        Badge challengeBadge = challengeData.badge;
        ImageView imageView = itemView.findViewById(R.id.image_badge);
        SSApplication app = (SSApplication) imageView.getContext().getApplicationContext();
        // A Picasso instance is built on each bind so downloads go through the client from
        // ApiClient.buildClient.
        OkHttpClient client = ApiClient.buildClient(app, true);
        Context context = imageView.getContext();
        Picasso picasso = new Picasso.Builder(context)
                .downloader(new OkHttp3Downloader(client))
                .listener((picasso1, uri, exception) -> Timber.tag("Picasso").e(exception)).build();
        picasso.load(challengeBadge.realmGet$imageUrl()).into(imageView);

        View viewGradient = itemView.findViewById(R.id.view_gradient);
        // Both colors are parsed directly with no fallback, so the stored start and end colors
        // must be readable color strings.
        int colorStart = Color.parseColor(challenge.realmGet$startColor());
        int colorEnd = Color.parseColor(challenge.realmGet$endColor());
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colorStart, colorEnd});
        viewGradient.setBackground(gradientDrawable);

        ImageView leftStar = itemView.findViewById(R.id.image_left_star);
        ImageView rightStar = itemView.findViewById(R.id.image_right_star);
        // Official challenges get white stars and others the regular star drawable; both stars are
        // set on every bind.
        if (challenge.realmGet$isOfficial()) {
            leftStar.setImageResource(R.drawable.challenge_star_white);
            rightStar.setImageResource(R.drawable.challenge_star_white);
        } else {
            leftStar.setImageResource(R.drawable.challenge_star);
            rightStar.setImageResource(R.drawable.challenge_star);
        }
    }

    @Override
    public void onClick(View v) {
        delegate.clickPopupChallenge(challengeData.challenge);
    }

    public interface Delegate {
        void clickPopupChallenge(Challenge challenge);
    }
}
