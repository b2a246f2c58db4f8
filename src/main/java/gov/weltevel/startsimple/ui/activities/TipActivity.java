/*
 * Pager of tips for the goal id in the goal extra, driven by TipViewModel. Page changes, recipe
 * clicks, pause and resume go in as inputs. Tips, page numbers, share links, a saved-tip dialog
 * and badge awards come out. A badge award opens EarnBadgeActivity for a result, and when it
 * returns RESULT_OK this screen passes that result on and closes too.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.adapters.TipAdapter;
import gov.weltevel.startsimple.viewmodels.TipViewModel;

/**
 * The tips of a goal, page by page: favorite or share a tip, or open recipes of its food group.
 * An earned badge is handed back to the screen that opened the tips.
 */
public class TipActivity extends SSActivity {
    /**
     * This is the only request code this screen uses, and onActivityResult acts on nothing else.
     */
    private static final int EARN_BADGE_REQUEST = 2;

    private TipViewModel.ViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tip);
        viewModel = new TipViewModel.ViewModel(application(), getIntent().getStringExtra("gov.weltevel.startsimple.goal"));

        TextView textGoal = findViewById(R.id.text_goal);
        addDisposable(viewModel.output.goal().subscribe(goal -> textGoal.setText(goal.realmGet$name())));

        ViewPager2 pager = findViewById(R.id.pager);
        TipAdapter adapter = new TipAdapter(viewModel);
        pager.setAdapter(adapter);
        addDisposable(viewModel.output.tips().subscribe(tips -> {
            // This keeps the current page across a refresh. For example, at index 2 the new list
            // is loaded and the pager is set back to index 2 without animation instead of
            // resetting.
            int page = pager.getCurrentItem();
            adapter.takeData(tips);
            pager.setCurrentItem(page, false);
        }));
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // The view model receives each settled selection, not intermediate scroll offsets.
                viewModel.input.pageScrolled(position);
            }
        });

        TextView textPage = findViewById(R.id.text_page);
        addDisposable(viewModel.output.pageData().subscribe(data ->
                textPage.setText(getString(R.string.tip_page, data.page + 1, data.totalPages))));
        addDisposable(RxView.clicks(findViewById(R.id.btn_left)).subscribe(click -> {
            application().tracking().log("click_tip_left");
            // ViewPager2 clamps an out-of-range index, so at the first or last page these buttons
            // only log.
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }));
        addDisposable(RxView.clicks(findViewById(R.id.btn_right)).subscribe(click -> {
            application().tracking().log("click_tip_right");
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }));
        addDisposable(RxView.clicks(findViewById(R.id.btn_close)).subscribe(click -> {
            application().tracking().log("click_tip_close");
            finish();
        }));
        addDisposable(RxView.clicks(findViewById(R.id.btn_recipe)).subscribe(click -> viewModel.input.clickRecipe()));

        addDisposable(viewModel.output.startRecipeActivity().subscribe(url ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)))));
        // The stage tip tags links shared from here apart from other screens.
        addDisposable(viewModel.output.deepLink().subscribe(deepLink -> share(deepLink, "tip")));
        addDisposable(viewModel.output.showConfirmation().subscribe(show ->
                new AlertDialog.Builder(this)
                        .setTitle(R.string.tip_saved_title)
                        .setMessage(R.string.tip_saved_message)
                        .setPositiveButton(R.string.tip_saved_view, (dialog, which) -> {
                            application().tracking().log("click_saved_tip_view");
                            startActivity(new Intent(this, FavoriteTipsActivity.class));
                        })
                        .setNegativeButton(R.string.close, (dialog, which) ->
                                application().tracking().log("click_saved_tip_dismiss"))
                        .show()));
        addDisposable(viewModel.output.startEarnBadgeActivity().subscribe(badge ->
                startActivityForResult(new Intent(this, EarnBadgeActivity.class)
                        .putExtra("gov.weltevel.startsimple.badge", badge.realmGet$id()), EARN_BADGE_REQUEST)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other outcomes, such as the badge screen closed with back, leave the tips open.
        if (requestCode == EARN_BADGE_REQUEST && resultCode == RESULT_OK) {
            // The badge screen's intent, with its extras, becomes this screen's result as is.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        viewModel.input.onResume();
    }

    @Override
    protected void onPause() {
        // Pause reaches the view model before super.onPause, mirroring the resume forwarding
        // above.
        viewModel.input.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }
}
