/*
 * Lists the user's favorite tips in a RecyclerView whose data comes from the view model's
 * dataSource stream. An empty-state message shows while hasFavorites is false. The adapter
 * receives the view model itself. When the view model emits a food group, this screen opens that
 * group's favorites. onResume and onDestroy are forwarded to the view model after and before the
 * superclass calls.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.models.FoodGroup;
import gov.weltevel.startsimple.ui.adapters.FavoriteTipsAdapter;
import gov.weltevel.startsimple.viewmodels.FavoriteTipsViewModel;

public class FavoriteTipsActivity extends SSActivity {
    private FavoriteTipsViewModel.ViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_tips);

        viewModel = new FavoriteTipsViewModel.ViewModel(application());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // custom header title
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.view_title, null);

        TextView titleText = view.findViewById(R.id.text_title);
        titleText.setText(R.string.favorite_tips_title);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Hides the home icon and the default title and shows the up arrow, so the custom
            // title view takes the title's place.
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            // Content width, full bar height, and centered in the bar.
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            );

            actionBar.setCustomView(view, layoutParams);
        }

        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

        FavoriteTipsAdapter adapter = new FavoriteTipsAdapter(viewModel);
        recyclerView.setAdapter(adapter);
        // Each emission hands the adapter a new data set through takeData.
        addDisposable(viewModel.output.dataSource().subscribe(adapter::takeData));

        TextView textEmpty = findViewById(R.id.text_empty);
        // The empty message is shown only while the view model reports no favorites.
        addDisposable(viewModel.output.hasFavorites().subscribe((hasFavorites) -> {
            if (hasFavorites) {
                textEmpty.setVisibility(View.GONE);
            } else {
                textEmpty.setVisibility(View.VISIBLE);
            }
        }));

        addDisposable(viewModel.output.startFoodGroupFavoritesActivity().subscribe(this::startFoodGroupFavoritesActivity));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded after the superclass call, so the view model hears of every return to this
        // screen.
        viewModel.onResume();
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }

    /**
     * Passes the group's type under the extra key that screens taking a food group read, and
     * expects no result.
     */
    private void startFoodGroupFavoritesActivity(FoodGroup foodGroup) {
        Intent intent = new Intent(this, FoodGroupFavoritesActivity.class);
        intent.putExtra("gov.weltevel.startsimple.food_group", foodGroup.foodGroupType);
        startActivity(intent);
    }

}
