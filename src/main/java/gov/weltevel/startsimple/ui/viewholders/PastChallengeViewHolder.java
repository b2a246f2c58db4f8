/*
 * Shows a finished challenge: an "Ended" line built from its end date and time, its title, and a
 * left-to-right gradient between its start and end colors. A row tap goes to the Delegate only for
 * challenges that have started and whose type is not "undefined".
 */
package gov.weltevel.startsimple.ui.viewholders;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.ui.adapters.data.ChallengeData;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PastChallengeViewHolder extends SSViewHolder {

    public interface Delegate {
        /**
         * Called when a challenge row is clicked
         * @param challenge Challenge
         */
        void clickChallenge(Challenge challenge);
    }

    private final Delegate delegate;
    private Challenge challenge;

    public PastChallengeViewHolder(View view, Delegate delegate) {
        super(view);
        this.delegate = delegate;
    }

    /**
     * Bind the challenge data
     * @param modelData ChallengeData
     */
    public void bindData(Object modelData) {
        ChallengeData challengeData = (ChallengeData) modelData;
        // Kept for onClick, which checks it before delegating.
        challenge = challengeData.challenge;

        final TextView statusTextView = itemView.findViewById(R.id.text_status);
        // endsOn and endTime are joined with a space and must match yyyy-MM-dd HH:mm:ss, or
        // parseLocalDateTime throws IllegalArgumentException. The output pattern gives full
        // weekday, short month, day and year.
        DateTimeFormatter parseFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        DateTimeFormatter outputFormat = DateTimeFormat.forPattern("EEEE, MMM d, yyyy");

        LocalDateTime challengeDateTime = parseFormat.parseLocalDateTime(challenge.realmGet$endsOn() + " " + challenge.realmGet$endTime());
        statusTextView.setText("Ended " + challengeDateTime.toString(outputFormat));

        final TextView titleTextView = itemView.findViewById(R.id.text_title);
        titleTextView.setText(challenge.realmGet$title());

        View gradientView = itemView.findViewById(R.id.view_gradient);

        // Both color strings go through Color.parseColor, which throws on invalid input.
        int[] colors = {
            Color.parseColor(challenge.realmGet$startColor()),
            Color.parseColor(challenge.realmGet$endColor())
        };

        // Runs horizontally from startColor on the left to endColor on the right.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradientView.setBackground(gradientDrawable);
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
        delegate.clickChallenge(challenge);
    }
}
