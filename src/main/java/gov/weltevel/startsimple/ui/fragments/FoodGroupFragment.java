/*
 * Shows one food group's header and goal list, driven by a view model built for the group named in
 * the fragment arguments. The view model's outputs open a tip, an empty-group prompt or a
 * goal-limit dialog. The prompt's result comes back here and switches the view model to editing.
 * Visibility is forwarded from both setUserVisibleHint and onResume, because the hint can arrive
 * before the view model exists.
 */
package gov.weltevel.startsimple.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.models.FoodGroup;
import gov.weltevel.startsimple.ui.activities.EmptyPopupActivity;
import gov.weltevel.startsimple.ui.activities.TipActivity;
import gov.weltevel.startsimple.ui.adapters.FoodGroupAdapter;
import gov.weltevel.startsimple.viewmodels.FoodGroupViewModel;

/**
 * One food group's page: its goals to choose (while editing) or to mark done for the day.
 */
public class FoodGroupFragment extends SSFragment {
    /**
     * Key for the food group type string that newInstance stores and that onCreate and
     * onCreateView read.
     */
    private static final String ARG_FOOD_GROUP_TYPE = "food_group_type";
    /**
     * Request code matched in onActivityResult. The tip screen uses 4 and goes through the
     * activity instead.
     */
    private static final int EMPTY_POPUP_REQUEST = 3;

    private FoodGroupViewModel.ViewModel viewModel;

    public static FoodGroupFragment newInstance(String foodGroupType) {
        FoodGroupFragment fragment = new FoodGroupFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FOOD_GROUP_TYPE, foodGroupType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if the fragment was made without newInstance.
        FoodGroup foodGroup = new FoodGroup(requireArguments().getString(ARG_FOOD_GROUP_TYPE));
        viewModel = new FoodGroupViewModel.ViewModel(application(), foodGroup);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_food_group, container, false);
        // Rebuilt from the same argument to fill in the header image and title.
        FoodGroup foodGroup = new FoodGroup(requireArguments().getString(ARG_FOOD_GROUP_TYPE));
        view.findViewById(R.id.image_header).setBackgroundResource(foodGroup.headerImage());
        ((android.widget.TextView) view.findViewById(R.id.text_title)).setText(foodGroup.title());

        RecyclerView recycler = view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext()));
        FoodGroupAdapter adapter = new FoodGroupAdapter(viewModel);
        recycler.setAdapter(adapter);
        // Each goalData emission replaces all rows.
        addDisposable(viewModel.output.goalData().subscribe(adapter::takeData));

        addDisposable(viewModel.output.showTip().subscribe(goal ->
                requireActivity().startActivityForResult(new Intent(getActivity(), TipActivity.class)
                        .putExtra("gov.weltevel.startsimple.goal", goal.realmGet$id()), 4)));

        addDisposable(viewModel.output.emptyPopup().subscribe(group ->
                startActivityForResult(new Intent(getActivity(), EmptyPopupActivity.class)
                        .putExtra("gov.weltevel.startsimple.food_group", group.foodGroupType), EMPTY_POPUP_REQUEST)));

        addDisposable(viewModel.output.goalLimit().subscribe(goal ->
                new AlertDialog.Builder(requireContext())
                        .setTitle(R.string.goal_limit_title)
                        .setMessage(R.string.goal_limit_message)
                        .setPositiveButton(R.string.ok, (dialog, which) ->
                                application().tracking().log("click_goal_limit_button"))
                        .show()));
        return view;
    }

    /** The empty-group nudge's yes opens the group for choosing goals. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel, or any other request code, leaves the page as it is.
        if (requestCode == EMPTY_POPUP_REQUEST && resultCode == Activity.RESULT_OK) {
            viewModel.input.edit();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint may be set before onCreate, and onResume covers that case.
        if (viewModel == null) return;
        if (isVisibleToUser) {
            viewModel.input.onVisible();
        } else {
            viewModel.input.onHidden();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        viewModel.input.onResume();
        // Repeats onVisible here because a hint set before onCreate was skipped.
        if (getUserVisibleHint()) {
            viewModel.input.onVisible();
        }
    }

    @Override
    public void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }
}
