/*
 * Settings screen built on SettingsViewModel. Menu rows from the view model fill a DrawerAdapter
 * that takes the view model itself as its delegate, so row taps go straight back to it. Each
 * navigation output then opens a screen, an external page through a view intent, or the about
 * dialog. The last-sync time is formatted here, and the sync-now button is forwarded as an input.
 */
package gov.weltevel.startsimple.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.ui.adapters.DrawerAdapter;
import gov.weltevel.startsimple.viewmodels.SettingsViewModel;

import org.joda.time.format.DateTimeFormat;

/**
 * Settings: the settings menu, and sync now with the time of the last sync.
 */
public class SettingsActivity extends SSActivity {
    private SettingsViewModel.ViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        viewModel = new SettingsViewModel.ViewModel(application());

        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // Passing the view model here requires it to implement DrawerAdapter.Delegate.
        DrawerAdapter adapter = new DrawerAdapter(viewModel);
        recycler.setAdapter(adapter);
        addDisposable(viewModel.output.menu().subscribe(adapter::takeData));

        TextView textLastSynced = findViewById(R.id.text_last_synced);
        // The pattern gives a 12-hour clock with AM or PM, and the abbreviated month name follows
        // the default locale.
        addDisposable(viewModel.output.lastSyncedAt().subscribe(date -> textLastSynced.setText(
                getString(R.string.settings_last_synced, date.toString(DateTimeFormat.forPattern("MMM d, yyyy h:mm a"))))));
        addDisposable(RxView.clicks(findViewById(R.id.btn_sync_now)).subscribe(click -> viewModel.input.syncNow()));

        addDisposable(viewModel.output.manageNotifications().subscribe(open ->
                startActivity(new Intent(this, ManageNotificationsActivity.class))));
        addDisposable(viewModel.output.startHelpActivity().subscribe(open ->
                startActivity(new Intent(this, HelpActivity.class))));
        // The package name fills the app_store_url placeholder, so the page opened matches the
        // package id this build runs under.
        addDisposable(viewModel.output.rate().subscribe(open ->
                view(getString(R.string.app_store_url, getPackageName()))));
        addDisposable(viewModel.output.startTermsActivity().subscribe(open -> view(getString(R.string.terms_url))));
        addDisposable(viewModel.output.startPrivacyActivity().subscribe(open -> view(getString(R.string.privacy_url))));
        // Despite the output's name, this shows an about dialog rather than starting an activity;
        // its OK button only dismisses it.
        addDisposable(viewModel.output.startOnboardActivity().subscribe(open ->
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.about_text)
                        .setPositiveButton(R.string.ok, null)
                        .show()));
    }

    private void view(String address) {
        // Throws ActivityNotFoundException if no installed app handles the address.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }
}
