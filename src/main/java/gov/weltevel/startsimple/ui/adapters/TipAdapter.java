/*
 * Lists TipData rows, one tip page each, drawn by tip view holders from the tip layout. takeData
 * replaces the pages and redraws, and favorite and share taps from every page reach the
 * constructor's delegate.
 */
package gov.weltevel.startsimple.ui.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.viewholders.SSViewHolder;
import gov.weltevel.startsimple.ui.viewholders.TipViewHolder;
import gov.weltevel.startsimple.viewmodels.data.TipData;

import java.util.List;

/**
 * The tips of a goal, one page each.
 */
public class TipAdapter extends SSAdapter {
    /**
     * Same callbacks as the tip view holder, with nothing added.
     */
    public interface Delegate extends TipViewHolder.Delegate {
    }

    private final Delegate delegate;

    public TipAdapter(Delegate delegate) {
        this.delegate = delegate;
    }

    public void takeData(List<TipData> tips) {
        setRows(tips);
    }

    @NonNull
    @Override
    public SSViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every page uses one layout, so viewType is ignored.
        return new TipViewHolder(inflate(parent, R.layout.viewholder_tip), delegate);
    }
}
