/*
 * Holds a static header row; bindData ignores its argument, so a rebind changes nothing.
 */
package gov.weltevel.startsimple.ui.viewholders;

import android.view.View;

import androidx.annotation.NonNull;

public class BadgeHeaderViewHolder extends SSViewHolder {
    public BadgeHeaderViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    public void bindData(Object data) {
    }
}
