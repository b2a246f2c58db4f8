/*
 * Shows the help menu in a list and opens pages in the browser for the view model's choices. The
 * view model feeds the menu to a DrawerAdapter and emits feedback, FAQ and support events. Each of
 * these becomes an ACTION_VIEW intent for a URL taken from string resources.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.adapters.DrawerAdapter;
import gov.weltevel.startsimple.viewmodels.HelpViewModel;

/**
 * Help: send feedback, read the FAQs, or visit the support center.
 */
public class HelpActivity extends SSActivity {
    private HelpViewModel.ViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        viewModel = new HelpViewModel.ViewModel(application());

        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        DrawerAdapter adapter = new DrawerAdapter(viewModel);
        recycler.setAdapter(adapter);
        // Each menu the view model emits replaces the adapter's rows.
        addDisposable(viewModel.output.menu().subscribe(adapter::takeData));

        // Feedback and support both open support_url; only the FAQ event opens faq_url.
        addDisposable(viewModel.output.feedback().subscribe(open ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.support_url))))));
        addDisposable(viewModel.output.startFaqActivity().subscribe(open ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.faq_url))))));
        addDisposable(viewModel.output.startSupportActivity().subscribe(open ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.support_url))))));
    }

    @Override
    protected void onDestroy() {
        // The view model is released first, before the superclass tears down the activity.
        viewModel.onDestroy();
        super.onDestroy();
    }
}
