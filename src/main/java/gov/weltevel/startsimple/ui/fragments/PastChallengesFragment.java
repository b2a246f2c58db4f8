/*
 * Displays the user's past challenges as a list, with the PastChallengesViewModel created in
 * onCreate supplying everything shown. onCreateView binds that view model's output streams to the
 * adapter, to a switch between the list and an empty state, to opening the challenge detail screen
 * and to a notice dialog, registering each subscription through addDisposable. Lifecycle calls
 * flow the other way: onResume feeds the view model's input, and onDestroy lets the view model
 * shut down.
 */
package gov.weltevel.startsimple.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.ui.activities.ChallengeDetailActivity;
import gov.weltevel.startsimple.ui.adapters.PastChallengesAdapter;
import gov.weltevel.startsimple.viewmodels.PastChallengesViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class PastChallengesFragment extends SSFragment
{
    private PastChallengesViewModel.ViewModel viewModel;

    public static PastChallengesFragment newInstance()
    {
        return new PastChallengesFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Built here because the fragment lifecycle runs onCreate before onCreateView, so every
        // subscription and the adapter below get a non-null view model.
        viewModel = new PastChallengesViewModel.ViewModel(application());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_past_challenges, container, false);

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

        final PastChallengesAdapter adapter = new PastChallengesAdapter(viewModel);
        recyclerView.setAdapter(adapter);

        addDisposable(viewModel.output.data().subscribe(adapter::takeData));

        final View emptyView = view.findViewById(R.id.view_empty);
        // Starts hidden; only a false value from hasChallenges makes it visible.
        emptyView.setVisibility(View.GONE);

        // After each emission exactly one of the list and the empty view is visible: true shows
        // the list, false shows the empty message.
        addDisposable(viewModel.output.hasChallenges().subscribe(hasChallenges -> {
            if (hasChallenges) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }));

        addDisposable(viewModel.output.startChallengeDetailActivity()
                                     .subscribe(this::startChallengeDetailActivity));

        // Moved to the main thread before showing the dialog, because an AlertDialog must be built
        // and shown on the UI thread.
        addDisposable(viewModel.output.showNoParticipation()
                                      .observeOn(AndroidSchedulers.mainThread())
                                      .subscribe(this::showNoParticipationDialog));

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        viewModel.input.onResume();
    }

    @Override
    public void onDestroy()
    {
        viewModel.onDestroy();

        super.onDestroy();
    }

    private void startChallengeDetailActivity(final Challenge challenge)
    {
        // Only the challenge's id is put in the intent under this key, not the Challenge object
        // itself.
        startActivity(new Intent(getActivity(), ChallengeDetailActivity.class)
                              .putExtra("gov.weltevel.startsimple.challenge", challenge.realmGet$id()));
    }

    private void showNoParticipationDialog(final Challenge challenge)
    {
        final FragmentActivity activity = getActivity();
        // The fragment can be detached when the event arrives; in that case the event is dropped
        // and no dialog appears.
        if (activity == null) { return; }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("You didn't participate in this challenge.")
               .setTitle(challenge.realmGet$title());

        // The listener does nothing itself; AlertDialog closes the dialog on a button press
        // anyway.
        builder.setPositiveButton("OK", (dialog, id) -> {
            // User clicked OK button
        });

        final AlertDialog dialog = builder.create();

        dialog.show();
    }
}
