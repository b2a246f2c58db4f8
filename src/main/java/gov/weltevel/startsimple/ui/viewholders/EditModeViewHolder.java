/*
 * Shows a message for the food-group edit mode, picked by an integer code passed as the bound
 * data.
 */
package gov.weltevel.startsimple.ui.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import gov.weltevel.startsimple.R;

public class EditModeViewHolder extends SSViewHolder {
    public EditModeViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    public void bindData(Object data) {
        // Data must be a non-null Integer. Codes 0, 1 and 2 select the editing, done-with-goals
        // and done-without-goals messages; any other code leaves the text unchanged.
        int buttonType = (Integer) data;
        TextView textMessage = itemView.findViewById(R.id.text_message);
        switch(buttonType) {
            case 0:
                textMessage.setText(R.string.food_group_header_editing);
                break;
            case 1:
                textMessage.setText(R.string.food_group_header_done_goals);
                break;
            case 2:
                textMessage.setText(R.string.food_group_header_done_no_goals);
                break;
            default:
                break;
        }
    }
}
