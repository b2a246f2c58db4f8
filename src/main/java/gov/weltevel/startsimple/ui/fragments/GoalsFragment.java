/*
 * Goals screen that links a plate view, a goal list, a pick-for-me button, a dairy disclaimer and
 * an empty-state view to a GoalsViewModel. The view model is created once in onCreate.
 * onCreateView then forwards clicks into its inputs and subscribes widgets to its outputs, handing
 * every subscription to addDisposable. Lifecycle calls are forwarded to the view model, and
 * navigation requests from its outputs start the dashboard, tutorial and pick-popup activities.
 */
package gov.weltevel.startsimple.ui.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.activities.FoodGroupsDashboardActivity;
import gov.weltevel.startsimple.ui.activities.PickPopupActivity;
import gov.weltevel.startsimple.ui.activities.TutorialActivity;
import gov.weltevel.startsimple.ui.adapters.GoalsAdapter;
import gov.weltevel.startsimple.ui.adapters.data.FoodGroupData;
import gov.weltevel.startsimple.ui.views.PlateView;
import gov.weltevel.startsimple.viewmodels.GoalsViewModel;

public class GoalsFragment extends SSFragment {
    private static final String ARG_FOOD_GROUP_TYPE = "food_group_type";

    private GoalsViewModel.ViewModel viewModel;

    public static GoalsFragment newInstance() {
        return new GoalsFragment();
    }

    public GoalsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is created here rather than in onCreateView, so a recreated view binds to
        // the same instance.
        viewModel = new GoalsViewModel.ViewModel(application());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_goals, container, false);

        RecyclerView recycler = view.findViewById(R.id.recycler);
        GoalsAdapter adapter = new GoalsAdapter(viewModel);
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext()));

        Button btnPick = view.findViewById(R.id.btn_pick);
        // The animation is loaded once and reused: the pick button pulses only while there are no
        // selections.
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);

        PlateView viewPlate = view.findViewById(R.id.view_plate);
        // The plate is both an input and an output: its food-group clicks go into the view model,
        // and the completed groups come back to it.
        addDisposable(viewPlate.clickFoodGroup()
                .subscribe(foodGroup -> viewModel.input.clickPlateFoodGroup(foodGroup)));

        addDisposable(RxView.clicks(btnPick)
                .subscribe(o -> viewModel.input.pickForMe()));

        addDisposable(viewModel.completedFoodGroups()
                .subscribe(viewPlate::setComplete));

        // Every list the data source emits is handed to the adapter's takeData.
        addDisposable(viewModel.output.dataSource()
                .subscribe(adapter::takeData));

        // action listeners
        addDisposable(viewModel.output.startFoodGroupsDashboardActivity()
                .subscribe(this::startFoodGroupsDashboardActivity));

        addDisposable(viewModel.output.hasSelections()
                .subscribe(hasSelections -> {
                    // clearAnimation stops the pulse started in the other branch. INVISIBLE rather
                    // than GONE keeps the button's space in the layout.
                    if (hasSelections) {
                        btnPick.setVisibility(View.INVISIBLE);
                        btnPick.clearAnimation();
                    } else {
                        btnPick.setVisibility(View.VISIBLE);
                        btnPick.startAnimation(anim);
                    }
                }));

        addDisposable(viewModel.output.showTutorial()
                .subscribe(o -> showTutorial()));

        addDisposable(viewModel.output.didPick()
                .subscribe(o -> showPickPopup()));

        View viewDairyDisclaimer = view.findViewById(R.id.view_dairy_disclaimer);
        Button btnDairyDismiss = view.findViewById(R.id.btn_dairy_dismiss);
        addDisposable(RxView.clicks(btnDairyDismiss)
                .subscribe(o -> viewModel.input.dismissDairyDisclaimer()));
        // Visibility follows the view model's dismissed flag, not the click itself, so the
        // disclaimer hides only once the view model emits true.
        addDisposable(viewModel.output.dairyDisclaimerDismissed()
                .subscribe(dismissed -> {
                    if (dismissed) {
                        viewDairyDisclaimer.setVisibility(View.GONE);
                    } else {
                        viewDairyDisclaimer.setVisibility(View.VISIBLE);
                    }
                }));

        View viewEmpty = view.findViewById(R.id.view_empty);

        addDisposable(viewModel.output.showEmptyView()
                .subscribe(shouldShow -> {
                    if (shouldShow) {
                        viewEmpty.setVisibility(View.VISIBLE);
                    } else {
                        viewEmpty.setVisibility(View.GONE);
                    }
                }));

        Button btnKeepGoals = view.findViewById(R.id.btn_keep_goals);
        // The underline flag is ORed into the existing paint flags so the flags already set stay
        // on.
        btnKeepGoals.setPaintFlags(btnKeepGoals.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        addDisposable(RxView.clicks(btnKeepGoals)
                .subscribe(o -> viewModel.input.keepLastWeek()));

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        viewModel.input.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        viewModel.input.onPause();
    }

    @Override
    public void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }

    // private helpers

    private void startFoodGroupsDashboardActivity(FoodGroupData data) {
        // The editing extra is true only for a group without goals: totalGoals 0 gives true, and 3
        // gives false.
        Intent intent = new Intent(getActivity(), FoodGroupsDashboardActivity.class)
                .putExtra("gov.weltevel.startsimple.food_group", data.foodGroup.foodGroupType)
                .putExtra("gov.weltevel.startsimple.editing", data.totalGoals == 0);
        // The activity is started through the host activity with request code 1, so its result
        // reaches the activity's onActivityResult and not this fragment's.
        requireActivity().startActivityForResult(intent, 1);
    }

    private void showTutorial() {
        Intent intent = new Intent(getActivity(), TutorialActivity.class);
        startActivity(intent);
    }

    private void showPickPopup() {
        Intent intent = new Intent(getActivity(), PickPopupActivity.class);
        startActivity(intent);
    }
}
