/*
 * Inflates the edit-mode view holder's layout under Robolectric and checks which header string
 * bindData(int) leaves in the message TextView; one holder is rebound throughout, so each check
 * depends on the calls before it.
 */
package gov.weltevel.startsimple.ui.viewholders;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import gov.weltevel.startsimple.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditModeViewHolderTest {

    @Test
    public void headerMessageFollowsTheButtonTypeAndKeepsTheLastOneOtherwise() {
        Context context = RuntimeEnvironment.getApplication();
        View view = LayoutInflater.from(context).inflate(R.layout.viewholder_edit_mode, null);
        EditModeViewHolder holder = new EditModeViewHolder(view);
        TextView message = view.findViewById(R.id.text_message);

        holder.bindData(0);
        assertEquals(context.getString(R.string.food_group_header_editing), message.getText().toString());
        holder.bindData(2);
        assertEquals(context.getString(R.string.food_group_header_done_no_goals), message.getText().toString());
        // Expects the same text as after bindData(2), so this check passes whether 7 maps to that
        // string or the old text stays; moving the call changes what it proves.
        holder.bindData(7);
        assertEquals(context.getString(R.string.food_group_header_done_no_goals), message.getText().toString());
        holder.bindData(1);
        assertEquals(context.getString(R.string.food_group_header_done_goals), message.getText().toString());
    }
}
