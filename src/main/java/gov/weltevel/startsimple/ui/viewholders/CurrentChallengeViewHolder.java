/*
 * Binds one challenge card: a status line chosen from the challenge's update need, type, start
 * time and completion, plus the title, an optional description, a two-color gradient and a new
 * marker. The bound ChallengeData is kept so a click can pass its challenge to the Delegate. Dates
 * use the pattern of abbreviated weekday, abbreviated month and day number.
 */
package gov.weltevel.startsimple.ui.viewholders;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.ui.adapters.data.ChallengeData;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

public class CurrentChallengeViewHolder extends SSViewHolder {
    private ChallengeData challengeData;
    private final Delegate delegate;

    public CurrentChallengeViewHolder(@NonNull View itemView, Delegate delegate) {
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

        DateTimeFormatter formatter = DateTimeFormat.forPattern("EEE, MMM d");
        // Read once before the branches. A null value sends the card to the coming-soon case,
        // which keeps the later "Begins" text from formatting a null date.
        LocalDateTime startsAt = challenge.startsAt();

        Timber.d("Challenge type=%s start=%s", challenge.realmGet$challengeType(), startsAt);
        // The branches are tried in order, so an app-update requirement wins over every other
        // state. Each branch sets the visibility of the action text, arrow and lock icon, so a
        // recycled row never keeps a previous challenge's state.
        if (challenge.needsAppUpdate(itemView.getContext())) {
            textStatus.setText("Update app to take the challenge");
            textStatus.setTextColor(ContextCompat.getColor(textStatus.getContext(), R.color.challenge_light_gray));
            textAction.setVisibility(View.GONE);
            imageArrow.setVisibility(View.GONE);
            imageLocked.setVisibility(View.VISIBLE);
        } else if (challenge.realmGet$challengeType() == null || challenge.realmGet$challengeType().equals("undefined") || startsAt == null) {
            textStatus.setText(challenge.realmGet$comingSoon());
            textStatus.setTextColor(ContextCompat.getColor(textStatus.getContext(), R.color.challenge_light_gray));
            textAction.setVisibility(View.GONE);
            imageArrow.setVisibility(View.GONE);
            imageLocked.setVisibility(View.VISIBLE);
        } else if (!challenge.hasStarted()) {
            // A not-yet-started challenge that can be started anytime looks open: the arrow is
            // shown and the lock hidden. A completed label appears only when the user has
            // completed it.
            if (challenge.realmGet$startAnytime()) {
                textStatus.setText(R.string.challenge_start_anytime);
                textStatus.setTextColor(ContextCompat.getColor(textStatus.getContext(), R.color.blue));
                imageArrow.setVisibility(View.VISIBLE);
                imageLocked.setVisibility(View.GONE);
                if (challengeData.hasCompleted) {
                    textAction.setVisibility(View.VISIBLE);
                    textAction.setText(R.string.challenge_completed);
                    textAction.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorPrimary));
                } else {
                    textAction.setVisibility(View.GONE);
                }
            } else {
                // Scheduled challenges that have not started show a locked "Begins" line with the
                // formatted start date.
                textStatus.setText("Begins " + startsAt.toString(formatter));
                textStatus.setTextColor(ContextCompat.getColor(textStatus.getContext(), R.color.challenge_light_gray));
                textAction.setVisibility(View.GONE);
                imageArrow.setVisibility(View.GONE);
                imageLocked.setVisibility(View.VISIBLE);
            }
        } else {
            // Once started, the card shows the end date and an action label. Completed challenges
            // get it in the primary color, others get view in the progress-end color.
            textStatus.setText("Ends " + challenge.endsAt().toString(formatter));
            textStatus.setTextColor(ContextCompat.getColor(textStatus.getContext(), R.color.challenge_light_gray));
            if (challengeData.hasCompleted) {
                textAction.setText(R.string.challenge_completed);
                textAction.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorPrimary));
            } else {
                textAction.setText(R.string.challenge_view);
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
        // The description is hidden when null or empty, so an empty line takes no space.
        if (challenge.realmGet$description() != null && !challenge.realmGet$description().isEmpty()) {
            textDescription.setVisibility(View.VISIBLE);
        } else {
            textDescription.setVisibility(View.GONE);
        }

        View viewGradient = itemView.findViewById(R.id.view_gradient);
        // Each end falls back to "#000000" (opaque black) when the stored color is null. If
        // parsing throws, the color stays 0, which is fully transparent.
        int colorStart = 0;
        int colorEnd = 0;
        String hexColorStart = "#000000";
        if (challenge.realmGet$startColor() != null) {
            hexColorStart = challenge.realmGet$startColor();
        }

        // Color.parseColor throws IllegalArgumentException for text it cannot read; the catch logs
        // the message and keeps the value 0.
        try {
            colorStart = Color.parseColor(hexColorStart);
        } catch (Exception e) {
            Timber.e(e.getLocalizedMessage());
        }

        String endColorStart = "#000000";
        if (challenge.realmGet$endColor() != null) {
            endColorStart = challenge.realmGet$endColor();
        }

        try {
            colorEnd = Color.parseColor(endColorStart);
        } catch (Exception e) {
            Timber.e(e.getLocalizedMessage());
        }

        // The gradient runs left to right from the start color to the end color and replaces the
        // view's background on every bind.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{colorStart, colorEnd});
        viewGradient.setBackground(gradientDrawable);

        View viewNew = itemView.findViewById(R.id.view_new);
        // The new marker is set from isNew on every bind, so recycled rows are reset.
        if (challenge.realmGet$isNew()) {
            viewNew.setVisibility(View.VISIBLE);
        } else {
            viewNew.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        delegate.clickChallenge(challengeData.challenge);
    }

    public interface Delegate {
        void clickChallenge(Challenge challenge);
    }
}
