/*
 * Lists SettingData rows, one switch row each, all built from the setting layout. takeData
 * replaces every row and redraws through SSAdapter, and each holder receives the same delegate,
 * which gets the row events.
 */
package gov.weltevel.startsimple.ui.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.adapters.data.SettingData;
import gov.weltevel.startsimple.ui.viewholders.SSViewHolder;
import gov.weltevel.startsimple.ui.viewholders.SettingViewHolder;

import java.util.List;

/**
 * The notification switches.
 */
public class ManageNotificationsAdapter extends SSAdapter {
    /**
     * Same callbacks as the setting view holder, with nothing added.
     */
    public interface Delegate extends SettingViewHolder.Delegate {
    }

    private final Delegate delegate;

    public ManageNotificationsAdapter(Delegate delegate) {
        this.delegate = delegate;
    }

    public void takeData(List<SettingData> settings) {
        setRows(settings);
    }

    @NonNull
    @Override
    public SSViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is ignored because every row is a setting row.
        return new SettingViewHolder(inflate(parent, R.layout.viewholder_setting), delegate);
    }
}
