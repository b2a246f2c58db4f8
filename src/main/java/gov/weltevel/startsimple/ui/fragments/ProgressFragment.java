/*
 * Shows the user's progress: grouped badges in a RecyclerView, the current streak with a matching
 * message, a MyPlate button, and a loading view that takes the list's place. A ProgressViewModel
 * created in onCreate drives the screen. onCreateView subscribes to its data source and output
 * streams, sends button clicks to its input and registers every subscription through
 * addDisposable. Badge events from the view model open BadgeActivity. setBadgeData records badge
 * counts per page and resizes viewPager so its height fits two badges per row.
 */
package gov.weltevel.startsimple.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jakewharton.rxbinding2.view.RxView;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.ui.activities.BadgeActivity;
import gov.weltevel.startsimple.ui.adapters.BadgeGroupsAdapter;
import gov.weltevel.startsimple.ui.adapters.data.BadgeData;
import gov.weltevel.startsimple.viewmodels.ProgressViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import timber.log.Timber;

public class ProgressFragment extends SSFragment
{
    private ProgressViewModel.ViewModel viewModel;
    /**
     * Badge counts that updateViewPager uses to size the pager; these starting values apply until
     * setBadgeData replaces them with real list sizes.
     */
    private int numBadges = 9;
    private int numChallengeBadges = 1;

    /**
     * Read by setBadgeData for its current page and by updateViewPager for its layout height.
     */
    ViewPager viewPager;

    public static ProgressFragment newInstance()
    {
        return new ProgressFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        viewModel = new ProgressViewModel.ViewModel(application());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_progress, container, false);

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        // Turned off so this list does not run its own nested scrolling.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext(),
                                                              LinearLayoutManager.VERTICAL,
                                                              false));

        final BadgeGroupsAdapter adapter = new BadgeGroupsAdapter(viewModel);
        recyclerView.setAdapter(adapter);

        // Emissions with fewer than six rows are dropped, so the adapter keeps whatever it last
        // showed. For example, a five-row list never reaches takeData, while a six-row list does.
        // Rows are handed over on the main thread.
        addDisposable(viewModel.dataSource()
                               .observeOn(AndroidSchedulers.mainThread())
                               .filter(rowData -> rowData.size() >= 6)
                               .subscribe(rowData -> {
                                   Timber.d("displaying badge data");
                                   adapter.takeData(rowData);
                               }));

        // Streaks
        final TextView streakTitleTextView =
            (TextView) view.findViewById(R.id.text_streak_title);
        final TextView streakMessageTextView =
            (TextView) view.findViewById(R.id.text_streak_message);
        final TextView streakDaysView =
            (TextView) view.findViewById(R.id.text_streak_days_value);
        // A positive day count shows the goal-reached message, and zero or less shows the
        // not-reached one. The raw count is always written out, so 3 gives goal reached and "3",
        // and 0 gives not reached and "0".
        addDisposable(viewModel.output.streak().subscribe(days -> {
            Timber.d("DAYS: %s", days);

            if (days > 0) {
                streakMessageTextView.setText(getString(R.string.progress_goal_reached));
            } else {
                streakMessageTextView.setText(getString(R.string.progress_goal_not_reached));
            }

            streakDaysView.setText(String.valueOf(days));
        }));
        // MyPlate icon
        final Button button = (Button) view.findViewById(R.id.btn_myplate);
        // Each click is forwarded to the view model with no payload; the view model decides what
        // follows.
        addDisposable(RxView.clicks(button).subscribe(x -> {
            viewModel.input.clickMyPlate();
        }));

        // Accessibility focus order: title, then message, then the number of streak days
        ViewCompat.setAccessibilityDelegate(streakMessageTextView,
                                            new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                                                          AccessibilityNodeInfoCompat info) {
                // The traversal hint is set before super runs, every time this view's
                // accessibility node info is built.
                info.setTraversalAfter(streakTitleTextView);
                super.onInitializeAccessibilityNodeInfo(host, info);
            }
        });

        ViewCompat.setAccessibilityDelegate(streakDaysView,
                                            new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                                                          AccessibilityNodeInfoCompat info) {
                info.setTraversalAfter(streakMessageTextView);
                super.onInitializeAccessibilityNodeInfo(host, info);
            }
        });

        addDisposable(viewModel.output.startBadgeActivity().subscribe(this::startBadgeActivity));

        final View loadingView = view.findViewById(R.id.view_loading);
        // Loading and the list exclude each other: true shows the loading view and hides the list,
        // false does the reverse. This sets the list's visibility regardless of whether badge data
        // has arrived.
        addDisposable(viewModel.output.showLoading()
                                      .observeOn(AndroidSchedulers.mainThread())
                                      .subscribe(isLoading -> {
                                          if (isLoading) {
                                              loadingView.setVisibility(View.VISIBLE);
                                              recyclerView.setVisibility(View.GONE);
                                          } else {
                                              loadingView.setVisibility(View.GONE);
                                              recyclerView.setVisibility(View.VISIBLE);
                                          }
                                      }));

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
        // The view model is told to shut down first, while the fragment has not yet finished its
        // own destroy.
        viewModel.onDestroy();

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // This only logs and defers to super. startBadgeActivity calls the activity's
        // startActivityForResult, so that result goes to the host activity rather than to this
        // method.
        Timber.d("progress on activity result");
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Page 0 uses numBadges and any other page uses numChallengeBadges. The height is two badges
     * per row at 250 dp per row, converted to pixels with densityDpi/160. For example, 9 badges on
     * a 320 dpi screen give ceil(4.5)=5 rows, and 5*250*2 = 2500 px, while 1 badge gives 1*250*2 =
     * 500 px. The cast to int truncates any fraction.
     */
    private void updateViewPager(int position)
    {
        int numberOfBadges;
        if (position == 0) {
            numberOfBadges = numBadges;
        } else {
            numberOfBadges = numChallengeBadges;
        }

        ViewGroup.LayoutParams params = viewPager.getLayoutParams();

        int pixelHeight = (int) (Math.ceil(numberOfBadges /
                2.0) * 250 *
                (getResources().getDisplayMetrics().densityDpi / 160F));
        params.height = pixelHeight;

        viewPager.setLayoutParams(params);
    }

    /**
     * Stores the size of one badge list, then resizes for the page currently shown. Updating the
     * other page's count still triggers a resize, but that resize uses the current page's count.
     */
    public void setBadgeData(boolean isChallengeBadges, List<BadgeData> badges)
    {
        if (isChallengeBadges) {
            numChallengeBadges = badges.size();
        } else {
            numBadges = badges.size();
        }

        updateViewPager(viewPager.getCurrentItem());
    }

    private void startBadgeActivity(final Badge badge)
    {
        // If there is no activity, the fragment is detached and the tap is ignored. Only the badge
        // id goes in the intent under this key, with request code 5.
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivityForResult(
                    new Intent(activity, BadgeActivity.class).putExtra("gov.weltevel.startsimple.badge",
                                                                       badge.realmGet$id()),
                5);
        }
    }
}
