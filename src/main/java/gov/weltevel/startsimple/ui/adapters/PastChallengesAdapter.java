/*
 * Lists ChallengeData rows and picks one of two layouts for each row from the challenge's pop-up
 * flag. getItemViewType reads the flag, and onCreateViewHolder turns the resulting type into a
 * past or a past pop-up holder. SSAdapter then binds the row to whichever holder was made.
 */
package gov.weltevel.startsimple.ui.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.adapters.data.ChallengeData;
import gov.weltevel.startsimple.ui.viewholders.PastChallengeViewHolder;
import gov.weltevel.startsimple.ui.viewholders.PastPopupChallengeViewHolder;
import gov.weltevel.startsimple.ui.viewholders.SSViewHolder;

import java.util.List;

/**
 * Past challenges; pop-up challenges have their own row.
 */
public class PastChallengesAdapter extends SSAdapter {
    /**
     * Combines both holder delegates so that one object handles rows of either kind.
     */
    public interface Delegate extends PastChallengeViewHolder.Delegate, PastPopupChallengeViewHolder.Delegate {
    }

    /**
     * View-type codes returned by getItemViewType and read back in onCreateViewHolder.
     */
    private static final int CHALLENGE = 0;
    private static final int POPUP = 1;

    private final Delegate delegate;

    public PastChallengesAdapter(Delegate delegate) {
        this.delegate = delegate;
    }

    public void takeData(List<ChallengeData> challenges) {
        setRows(challenges);
    }

    @Override
    public int getItemViewType(int position) {
        // The cast holds because takeData is the only way rows are set here. A row whose challenge
        // has isPopup true gets POPUP.
        return ((ChallengeData) rows.get(position)).challenge.realmGet$isPopup() ? POPUP : CHALLENGE;
    }

    @NonNull
    @Override
    public SSViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == POPUP) {
            return new PastPopupChallengeViewHolder(inflate(parent, R.layout.viewholder_past_popup_challenge), delegate);
        }
        // Any type other than POPUP, which here means CHALLENGE, falls through to the standard
        // row.
        return new PastChallengeViewHolder(inflate(parent, R.layout.viewholder_past_challenge), delegate);
    }
}
