/*
 * Shows one food group in the quiz goal-setting list and switches between two layouts depending on
 * whether the group is needed. A needed group shows the help text, border, top and bottom margin
 * views, and the group's "off" circle image. A group that is not needed shows only the not-added
 * view and the "on" circle image.
 */
package gov.weltevel.startsimple.ui.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.adapters.data.QuizFoodGroupData;

public class QuizSetGoalsFoodGroupViewHolder extends SSViewHolder {

    public QuizSetGoalsFoodGroupViewHolder(View view) {
        super(view);
    }

    public void bindData(Object modelData) {

        QuizFoodGroupData quizFoodGroupData = (QuizFoodGroupData) modelData;

        // bind data
        final TextView foodGroupTextView = itemView.findViewById(R.id.text_food_group);
        // The group title is used both here and as the format argument of the help text below.
        foodGroupTextView.setText(quizFoodGroupData.foodGroup.title());

        final View borderView = itemView.findViewById(R.id.view_border);
        final ImageView circleImageView = itemView.findViewById(R.id.image_circle);
        final View notAddedTextView = itemView.findViewById(R.id.view_not_added);
        final TextView needIdTextView = itemView.findViewById(R.id.text_help);
        final TextView topMarginView = itemView.findViewById(R.id.topMarginView);
        final TextView bottomMarginView = itemView.findViewById(R.id.bottomMarginView);

        // The help text is set on every bind but is visible only for needed groups.
        needIdTextView.setText(itemView.getContext().getString(R.string.quiz_set_goals_need_help, quizFoodGroupData.foodGroup.title()));

        // make views visible or not based on whether the food group is needed
        if (quizFoodGroupData.isNeeded) {
            // Both branches set all five views' visibility and the circle image, so a recycled
            // holder never keeps the other state.
            notAddedTextView.setVisibility(View.GONE);
            needIdTextView.setVisibility(View.VISIBLE);
            // As coded, needed groups get circleImageOff and groups that are not needed get
            // circleImageOn.
            circleImageView.setImageResource(quizFoodGroupData.foodGroup.circleImageOff());
            borderView.setVisibility(View.VISIBLE);
            topMarginView.setVisibility(View.VISIBLE);
            bottomMarginView.setVisibility(View.VISIBLE);
        } else {
            notAddedTextView.setVisibility(View.VISIBLE);
            needIdTextView.setVisibility(View.GONE);
            circleImageView.setImageResource(quizFoodGroupData.foodGroup.circleImageOn());
            borderView.setVisibility(View.GONE);
            topMarginView.setVisibility(View.GONE);
            bottomMarginView.setVisibility(View.GONE);
        }
    }
}
