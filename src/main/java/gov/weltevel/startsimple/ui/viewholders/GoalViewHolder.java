/*
 * Binds a goal row in one of two modes. In normal mode it shows a completion checkbox and, if the
 * goal has tips, a tip button. In editing mode it shows a selection switch and, when the goal is
 * both completed and selected, an info button that opens InfoActivity. User actions go to the
 * Delegate with the goal from the latest bind. The goalData field is shared by bindData, the click
 * lambdas and the switch listener, which all read it when the event happens.
 */
package gov.weltevel.startsimple.ui.viewholders;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.models.Goal;
import gov.weltevel.startsimple.ui.activities.InfoActivity;
import gov.weltevel.startsimple.ui.adapters.data.GoalData;

public class GoalViewHolder extends SSViewHolder {

    public interface Delegate {
        /**
         * Called when a tip is clicked
         * @param goal Goal
         */
        void clickTip(Goal goal);

        /**
         * Called when a goal is completed
         * @param goal Goal
         */
        void completeGoal(Goal goal);

        /**
         * Called when a goal is selected/unselected in the editing panel
         * @param goal Goal
         */
        void selectGoal(Goal goal);
    }

    private final Delegate delegate;
    /**
     * Replaced on every bind. Listeners read it at event time, so after recycling they act on the
     * newly bound goal.
     */
    private GoalData goalData;

    public GoalViewHolder(View view, Delegate delegate) {
        super(view);
        this.delegate = delegate;
    }

    public void bindData(Object modelData) {

        goalData = (GoalData) modelData;

        final ImageView checkBoxImageView = itemView.findViewById(R.id.checkbox);
        final TextView nameTextView = itemView.findViewById(R.id.text_name);
        final View tipView = itemView.findViewById(R.id.view_tip);
        final ImageButton tipImageButton = itemView.findViewById(R.id.btn_tip);
        final SwitchCompat selectedSwitchCompat = itemView.findViewById(R.id.switch_selected);
        final ImageButton imageButton = itemView.findViewById(R.id.infoImageButton);

        if (goalData.isEditing) {
            checkBoxImageView.setVisibility(View.GONE);
            tipView.setVisibility(View.GONE);
            selectedSwitchCompat.setVisibility(View.VISIBLE);
        } else {
            checkBoxImageView.setVisibility(View.VISIBLE);

            // The tip button appears only when the goal has at least one tip.
            if (goalData.goal.realmGet$tips().size() > 0) {
                tipView.setVisibility(View.VISIBLE);
            } else {
                tipView.setVisibility(View.GONE);
            }

            selectedSwitchCompat.setVisibility(View.GONE);
            imageButton.setVisibility(View.GONE);
        }

        nameTextView.setText(goalData.goal.realmGet$name());

        // do this whether visible or not, because the selection switch depends on this to disable and enable on object re-use
        selectedSwitchCompat.setOnCheckedChangeListener(null);
        // The listener is detached before setChecked, so setting the bound state does not call
        // selectGoal; it is reattached right after, so only later user toggles report.
        selectedSwitchCompat.setChecked(goalData.isSelected);
        selectedSwitchCompat.setOnCheckedChangeListener(selectedListener);
        // The switch is disabled only when the goal is both completed and selected. For example,
        // completed but unselected stays enabled, and selected but not completed stays enabled.
        selectedSwitchCompat.setEnabled(!goalData.isCompleted || !goalData.isSelected);

        // In editing mode, a disabled switch (completed and selected) is shown with an info button
        // instead.
        if (goalData.isEditing && !selectedSwitchCompat.isEnabled()) {
            imageButton.setVisibility(View.VISIBLE);
        } else {
            imageButton.setVisibility(View.GONE);
        }

        // The checkbox's selected state is set only when it differs from isCompleted.
        if (checkBoxImageView.isSelected() != goalData.isCompleted) {
            checkBoxImageView.setSelected(goalData.isCompleted);
        }

        // A new listener replaces the previous one on each bind. The click posts to the main
        // looper, flipping the checkbox locally before calling completeGoal with the current goal.
        checkBoxImageView.setOnClickListener((v) -> {

            Handler mHandler = new Handler(this.itemView.getContext().getMainLooper());

            mHandler.post(() -> {
                checkBoxImageView.setSelected(!checkBoxImageView.isSelected());
                delegate.completeGoal(goalData.goal);
            });
        });

        tipImageButton.setOnClickListener((v) -> delegate.clickTip(goalData.goal));

        imageButton.setOnClickListener((v) -> openInfoPrompt());
    }

    public void openInfoPrompt() {
        Context context = itemView.getContext();
        Intent intent = new Intent(context, InfoActivity.class);
        context.startActivity(intent);
    }

    /**
     * A single item has been clicked
     * @param v View clicked
     */
    @Override
    public void onClick(View v) {
        // A row tap opens the info screen only for completed goals in editing mode; other taps do
        // nothing.
        if (goalData.isEditing && goalData.isCompleted) {
            openInfoPrompt();
        }
    }

    /**
     * Created once per holder. Any toggle calls selectGoal whatever isChecked is, so the delegate
     * decides the new selection from the goal itself.
     */
    private final CompoundButton.OnCheckedChangeListener selectedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            delegate.selectGoal(goalData.goal);
        }
    };
}
