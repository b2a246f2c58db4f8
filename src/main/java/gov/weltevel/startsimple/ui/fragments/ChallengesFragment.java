/*
 * Shows current challenges in a list with an empty state, and on demand swaps the list for a child
 * fragment of past challenges. A view model created once per fragment feeds the list and emits
 * requests for detail screens, dialogs and the store page. The fragment subscribes to each of
 * these in onCreateView and passes the user's choices back as inputs. Subscriptions are dropped
 * when the view goes, while the view model lives until onDestroy.
 */
package gov.weltevel.startsimple.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.models.Challenge;
import gov.weltevel.startsimple.ui.activities.ChallengeDetailActivity;
import gov.weltevel.startsimple.ui.adapters.CurrentChallengesAdapter;
import gov.weltevel.startsimple.viewmodels.CurrentChallengesViewModel;

/**
 * The Challenges tab: current challenges to join or follow, and past challenges.
 */
public class ChallengesFragment extends SSFragment {
    /**
     * Created in onCreate so it outlives view recreation; it also serves as the list adapter's
     * delegate.
     */
    private CurrentChallengesViewModel.ViewModel viewModel;

    public static ChallengesFragment newInstance() {
        return new ChallengesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new CurrentChallengesViewModel.ViewModel(application());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_challenges, container, false);

        RecyclerView recycler = view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(recycler.getContext()));
        // The view model handles row clicks as the adapter's delegate.
        CurrentChallengesAdapter adapter = new CurrentChallengesAdapter(viewModel);
        recycler.setAdapter(adapter);
        addDisposable(viewModel.output.data().subscribe(adapter::takeData));

        View emptyView = view.findViewById(R.id.view_empty);
        // Shows the empty view only when the view model reports no challenges.
        addDisposable(viewModel.output.hasChallenges().subscribe(hasChallenges ->
                emptyView.setVisibility(hasChallenges ? View.GONE : View.VISIBLE)));

        View pastContainer = view.findViewById(R.id.past_container);
        Button btnCurrent = view.findViewById(R.id.btn_current);
        Button btnPast = view.findViewById(R.id.btn_past);
        // The Current button shows the list again and hides the past container, while the past
        // fragment stays attached.
        addDisposable(RxView.clicks(btnCurrent).subscribe(click -> {
            application().tracking().log("click_challenges_current");
            recycler.setVisibility(View.VISIBLE);
            pastContainer.setVisibility(View.GONE);
        }));
        addDisposable(RxView.clicks(btnPast).subscribe(click -> {
            application().tracking().log("click_challenges_past");
            // The check keeps repeated taps on Past from stacking new child fragments.
            // commitAllowingStateLoss lets the commit go through even after state was saved.
            if (getChildFragmentManager().findFragmentById(R.id.past_container) == null) {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.past_container, PastChallengesFragment.newInstance())
                        .commitAllowingStateLoss();
            }
            recycler.setVisibility(View.GONE);
            // The empty view is hidden as well, so it can't show over the past list.
            emptyView.setVisibility(View.GONE);
            pastContainer.setVisibility(View.VISIBLE);
        }));

        addDisposable(viewModel.output.startChallengeDetailActivity().subscribe(joined -> {
            Intent intent = new Intent(getActivity(), ChallengeDetailActivity.class)
                    .putExtra("gov.weltevel.startsimple.challenge", joined.challenge.realmGet$id())
                    .putExtra("gov.weltevel.startsimple.joined_challenge", joined.didJoin);
            // Launched from the activity with request code 9, so the result goes to the activity,
            // not to this fragment.
            requireActivity().startActivityForResult(intent, 9);
        }));

        addDisposable(viewModel.output.showJoinConfirmationDialog().subscribe(this::showJoinConfirmation));

        // The OK button only logs, and the dialog just closes.
        addDisposable(viewModel.output.showNotAvailableDialog().subscribe(challenge ->
                new AlertDialog.Builder(requireContext())
                        .setTitle(challenge.realmGet$title())
                        .setMessage(challenge.realmGet$comingSoon())
                        .setPositiveButton(R.string.ok, (dialog, which) ->
                                application().tracking().log("click_challenge_not_available"))
                        .show()));

        addDisposable(viewModel.output.launchAppStore().subscribe(launch ->
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.app_store_url, requireContext().getPackageName()))))));

        return view;
    }

    /**
     * Only the join button confirms the challenge with the view model. Maybe later just logs and
     * leaves the challenge unjoined.
     */
    private void showJoinConfirmation(Challenge challenge) {
        new AlertDialog.Builder(requireContext())
                .setTitle(challenge.realmGet$title())
                .setMessage(R.string.challenge_join_confirmation)
                .setPositiveButton(R.string.challenge_join_now, (dialog, which) -> {
                    application().tracking().log("click_challenge_join_now");
                    viewModel.input.confirmChallenge(challenge);
                })
                .setNegativeButton(R.string.challenge_maybe_later, (dialog, which) ->
                        application().tracking().log("click_challenge_maybe_later"))
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the view model each time the fragment resumes.
        viewModel.input.onResume();
    }

    @Override
    public void onDestroy() {
        // Releases the view model before the fragment itself is torn down.
        viewModel.onDestroy();
        super.onDestroy();
    }
}
