/*
 * Two-type list of current challenges. The row type comes from the isPopup flag of each
 * ChallengeData's challenge, and onCreateViewHolder builds the matching holder. One shared
 * delegate serves both holders, so it must satisfy both holder delegate interfaces.
 */
package gov.weltevel.startsimple.ui.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.adapters.data.ChallengeData;
import gov.weltevel.startsimple.ui.viewholders.CurrentChallengeViewHolder;
import gov.weltevel.startsimple.ui.viewholders.CurrentPopupChallengeViewHolder;
import gov.weltevel.startsimple.ui.viewholders.SSViewHolder;

import java.util.List;

/**
 * Current challenges; pop-up challenges have their own row.
 */
public class CurrentChallengesAdapter extends SSAdapter {
    /**
     * Combining both holder delegates lets a single object be handed to either holder type.
     */
    public interface Delegate extends CurrentChallengeViewHolder.Delegate, CurrentPopupChallengeViewHolder.Delegate {
    }

    private static final int CHALLENGE = 0;
    private static final int POPUP = 1;

    private final Delegate delegate;

    public CurrentChallengesAdapter(Delegate delegate) {
        this.delegate = delegate;
    }

    public void takeData(List<ChallengeData> challenges) {
        setRows(challenges);
    }

    @Override
    public int getItemViewType(int position) {
        // This assumes every row is a ChallengeData with a non-null challenge; for example,
        // isPopup true gives POPUP (1).
        return ((ChallengeData) rows.get(position)).challenge.realmGet$isPopup() ? POPUP : CHALLENGE;
    }

    @NonNull
    @Override
    public SSViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == POPUP) {
            return new CurrentPopupChallengeViewHolder(inflate(parent, R.layout.viewholder_current_popup_challenge), delegate);
        }
        return new CurrentChallengeViewHolder(inflate(parent, R.layout.viewholder_current_challenge), delegate);
    }
}
