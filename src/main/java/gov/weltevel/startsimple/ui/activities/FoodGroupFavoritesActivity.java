/*
 * Lists the saved tips of one food group and lets the user share or remove them. The food group
 * key comes from the intent and builds both the FoodGroup and the view model. The view model's
 * outputs drive the list, the remove dialog and sharing, and its inputs take the confirmed removal
 * and each resume. Removal takes two steps: the view model asks through promptRemove, and only the
 * dialog's positive button calls confirmRemove.
 */
package gov.weltevel.startsimple.ui.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.models.FoodGroup;
import gov.weltevel.startsimple.ui.adapters.FoodGroupFavoritesAdapter;
import gov.weltevel.startsimple.viewmodels.FoodGroupFavoritesViewModel;

/**
 * The saved tips of one food group: share one, or remove it after confirming.
 */
public class FoodGroupFavoritesActivity extends SSActivity {
    /**
     * Built in onCreate and released in onDestroy; the adapter, the dialogs and onResume all reach
     * the same instance.
     */
    private FoodGroupFavoritesViewModel.ViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food_group_favorites);
        FoodGroup foodGroup = new FoodGroup(getIntent().getStringExtra("gov.weltevel.startsimple.food_group"));
        viewModel = new FoodGroupFavoritesViewModel.ViewModel(application(), foodGroup);

        ((TextView) findViewById(R.id.text_title)).setText(foodGroup.title());
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        FoodGroupFavoritesAdapter adapter = new FoodGroupFavoritesAdapter(viewModel);
        recycler.setAdapter(adapter);
        // Each list the view model emits replaces the adapter's data.
        addDisposable(viewModel.output.dataSource().subscribe(adapter::takeData));

        // Every tip the view model asks to remove gets its own confirm dialog; cancel only logs
        // the click, so the tip stays saved.
        addDisposable(viewModel.output.promptRemove().subscribe(tip ->
                new AlertDialog.Builder(this)
                        .setMessage(R.string.favorite_remove_prompt)
                        .setPositiveButton(R.string.favorite_remove, (dialog, which) -> {
                            application().tracking().log("click_favorite_tip_unheart_confirm");
                            viewModel.input.confirmRemove(tip);
                        })
                        .setNegativeButton(R.string.cancel, (dialog, which) ->
                                application().tracking().log("click_favorite_tip_unheart_cancel"))
                        .show()));
        // Each deep link the view model emits is shared under the "favorite" label.
        addDisposable(viewModel.output.deepLink().subscribe(deepLink -> share(deepLink, "favorite")));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded on every resume, including the first one after onCreate; any new list arrives
        // through dataSource above.
        viewModel.input.onResume();
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }
}
