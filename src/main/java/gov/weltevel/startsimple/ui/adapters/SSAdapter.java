/*
 * Keeps rows as a plain list of objects and lets each subclass choose the view holder, while
 * binding and recycling are handed straight to the holder. Subclasses fill the list only through
 * setRows, which copies the rows and redraws.
 */
package gov.weltevel.startsimple.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import gov.weltevel.startsimple.ui.viewholders.SSViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's list adapters: rows are bound by their view holders.
 */
public abstract class SSAdapter extends RecyclerView.Adapter<SSViewHolder> {
    /**
     * Holds rows of any type, and subclasses cast them back in their holders or view-type logic.
     */
    protected final List<Object> rows = new ArrayList<>();

    protected void setRows(List<?> newRows) {
        // Because the rows are cleared and then copied, later edits to the caller's list don't
        // show until the next setRows. A null list throws in addAll after the rows have already
        // been cleared.
        rows.clear();
        rows.addAll(newRows);
        // Redraws every row, since no per-item change is worked out.
        notifyDataSetChanged();
    }

    protected static View inflate(ViewGroup parent, int layout) {
        // attachToRoot is false because RecyclerView adds the view itself; parent only supplies
        // the layout params.
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    @Override
    public void onBindViewHolder(@NonNull SSViewHolder holder, int position) {
        holder.bindData(rows.get(position));
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public void onViewRecycled(@NonNull SSViewHolder holder) {
        holder.onViewRecycled();
    }
}
