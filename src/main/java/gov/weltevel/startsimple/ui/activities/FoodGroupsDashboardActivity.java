/*
 * Hosts the food group pages of one day, with a date bar in the toolbar, an edit/done toggle and
 * bottom tabs. The intent gives the starting food group and whether editing starts on. A
 * FoodGroupsFragment shows the groups, while the view model owns the date, the edit state and the
 * goal, challenge and badge events. Each way to another tab finishes with RESULT_OK and a tab
 * number in the result. Earned badges open EarnBadgeActivity for a result, and onActivityResult
 * feeds that outcome back to the view model.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jakewharton.rxbinding2.support.design.widget.RxBottomNavigationView;
import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.dialogs.DatePickerDialogFragment;
import gov.weltevel.startsimple.ui.fragments.FoodGroupsFragment;
import gov.weltevel.startsimple.ui.views.DateNavigationView;
import gov.weltevel.startsimple.viewmodels.FoodGroupsDashboardViewModel;

/**
 * The food group pages of a day: choose goals (edit) or mark them done, change the day, or leave
 * for another tab of the dashboard.
 */
public class FoodGroupsDashboardActivity extends SSActivity {
    /**
     * Request codes matched in onActivityResult; EARN_BADGE_REQUEST is the one EarnBadgeActivity
     * is started with below.
     */
    private static final int TIP_REQUEST = 4;
    private static final int EARN_BADGE_REQUEST = 2;

    private FoodGroupsDashboardViewModel.ViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food_groups_dashboard);

        String foodGroupType = getIntent().getStringExtra("gov.weltevel.startsimple.food_group");
        boolean isEditing = getIntent().getBooleanExtra("gov.weltevel.startsimple.editing", false);
        // The view model gets only the editing flag; the food group key goes to the fragment
        // instead.
        viewModel = new FoodGroupsDashboardViewModel.ViewModel(application(), isEditing);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DateNavigationView dateNavigationView = new DateNavigationView(this);
        ActionBar actionBar = getSupportActionBar();
        // With no action bar the date view is never attached, but its subscriptions below are
        // still made.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(dateNavigationView, new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        // Two-way date binding: the view model's date sets the bar, and the bar's date, previous
        // and next clicks go back as inputs.
        addDisposable(viewModel.output.date().subscribe(dateNavigationView::setDate));
        addDisposable(dateNavigationView.date().subscribe(click -> viewModel.input.clickDate()));
        addDisposable(dateNavigationView.previous().subscribe(click -> viewModel.input.clickPreviousDate()));
        addDisposable(dateNavigationView.next().subscribe(click -> viewModel.input.clickNextDate()));
        // Each picker request builds a new dialog. Its chosen date goes to the view model, and
        // that subscription joins the activity's disposables like the rest.
        addDisposable(viewModel.output.showDatePicker().subscribe(date -> {
            DatePickerDialogFragment picker = new DatePickerDialogFragment().withDate(date);
            addDisposable(picker.date().subscribe(viewModel.input::date));
            picker.show(getSupportFragmentManager(), "DatePicker");
        }));

        FoodGroupsFragment foodGroupsFragment = FoodGroupsFragment.newInstance(foodGroupType);
        // commitNow attaches the fragment synchronously, so the arrow buttons below can call
        // goPrevious and goNext on it right away.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.food_groups_container, foodGroupsFragment)
                .commitNow();
        addDisposable(RxView.clicks(findViewById(R.id.btn_previous_group)).subscribe(click -> foodGroupsFragment.goPrevious()));
        addDisposable(RxView.clicks(findViewById(R.id.btn_next_group)).subscribe(click -> foodGroupsFragment.goNext()));

        Button btnEdit = findViewById(R.id.btn_edit);
        // The button's selected state mirrors the view model's editing flag, and the click handler
        // reads that state to choose done or edit.
        addDisposable(viewModel.output.isEditing().subscribe(editing -> {
            btnEdit.setText(editing ? R.string.food_group_done : R.string.food_group_edit);
            btnEdit.setSelected(editing);
        }));
        addDisposable(RxView.clicks(btnEdit).subscribe(click -> {
            if (btnEdit.isSelected()) {
                viewModel.input.done();
            } else {
                viewModel.input.edit();
            }
        }));

        BottomNavigationView navigation = findViewById(R.id.navigation);
        // itemSelections emits the current item on subscribe; skip(1) drops it, so only the user's
        // tab clicks reach clickTab.
        addDisposable(RxBottomNavigationView.itemSelections(navigation).skip(1).subscribe(viewModel.input::clickTab));
        addDisposable(viewModel.output.tab().subscribe(this::finishWithTab));

        // Only a true completion shows the toast; false values are filtered out.
        addDisposable(viewModel.output.completedGoal().filter(completed -> completed).subscribe(completed ->
                Toast.makeText(this, R.string.food_group_goal_done, Toast.LENGTH_SHORT).show()));

        // Challenge progress shows a dialog titled with the challenge. Only "view" feeds back to
        // the view model; close just dismisses it.
        addDisposable(viewModel.output.progressedChallenge().subscribe(progress ->
                new AlertDialog.Builder(this)
                        .setTitle(progress.challenge.realmGet$title())
                        .setMessage(getString(R.string.challenge_progress_message, progress.percent))
                        .setPositiveButton(R.string.challenge_view, (dialog, which) ->
                                viewModel.input.viewChallenge(progress.challenge))
                        .setNegativeButton(R.string.close, null)
                        .show()));

        // A queued challenge leaves for the challenges tab.
        addDisposable(viewModel.output.queuedChallenge().subscribe(challenge ->
                finishWithTab(R.id.dashboard_challenges)));

        // The badge id goes as an extra, and the result comes back under EARN_BADGE_REQUEST.
        addDisposable(viewModel.output.startEarnBadgeActivity().subscribe(badge ->
                startActivityForResult(new Intent(this, EarnBadgeActivity.class)
                        .putExtra("gov.weltevel.startsimple.badge", badge.realmGet$id()), EARN_BADGE_REQUEST)));

        // Challenge badges return to the challenges tab and all others to the progress tab, which
        // finishWithTab maps to BADGES_TAB.
        addDisposable(viewModel.output.earnBadgeDismissed().subscribe(badge ->
                finishWithTab(badge.realmGet$isChallenge() ? R.id.dashboard_challenges : R.id.dashboard_progress)));
    }

    private void finishWithTab(MenuItem item) {
        finishWithTab(item.getItemId());
    }

    /** Back to the dashboard, on the tab of the menu item (the tab numbers of DashboardActivity). */
    private void finishWithTab(int itemId) {
        // Any id not matched below keeps 0. Example: dashboard_challenges gives 3, so the result
        // carries tab 3.
        int tab = 0;
        if (itemId == R.id.dashboard_my_progress) {
            tab = 1;
        } else if (itemId == R.id.dashboard_progress) {
            tab = DashboardActivity.BADGES_TAB;
        } else if (itemId == R.id.dashboard_challenges) {
            tab = 3;
        } else if (itemId == R.id.dashboard_myplate) {
            tab = 4;
        }
        setResult(RESULT_OK, new Intent().putExtra("gov.weltevel.startsimple.tab", tab));
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every badge result, OK or not, tells the view model that the shown badge is consumed.
        if (requestCode == EARN_BADGE_REQUEST) {
            viewModel.input.consumeBadge();
        }
        // Only an OK result with a badge id and progress set to true dismisses that badge; the
        // earnBadgeDismissed output subscribed above then finishes on a tab.
        if ((requestCode == EARN_BADGE_REQUEST || requestCode == TIP_REQUEST) && resultCode == RESULT_OK && data != null) {
            String badgeId = data.getStringExtra("gov.weltevel.startsimple.badge");
            if (badgeId != null && data.getBooleanExtra("gov.weltevel.startsimple.progress", false)) {
                viewModel.input.dismissEarnBadge(badgeId);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are both forwarded to the view model, each after the superclass call.
        viewModel.input.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewModel.input.onPause();
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }
}
