/*
 * Lists Reminder objects directly as rows, each bound by a notification view holder. takeData
 * replaces the rows wholesale and redraws, and the one delegate passed at construction is shared
 * by every holder.
 */
package gov.weltevel.startsimple.ui.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.models.Reminder;
import gov.weltevel.startsimple.ui.viewholders.NotificationViewHolder;
import gov.weltevel.startsimple.ui.viewholders.SSViewHolder;

import java.util.List;

/**
 * The reminder inbox.
 */
public class NotificationsAdapter extends SSAdapter {
    /**
     * Same callbacks as the notification view holder, with nothing added.
     */
    public interface Delegate extends NotificationViewHolder.Delegate {
    }

    private final Delegate delegate;

    public NotificationsAdapter(Delegate delegate) {
        this.delegate = delegate;
    }

    public void takeData(List<Reminder> reminders) {
        setRows(reminders);
    }

    @NonNull
    @Override
    public SSViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // One layout for every reminder, so viewType is not read.
        return new NotificationViewHolder(inflate(parent, R.layout.viewholder_notification), delegate);
    }
}
