/*
 * Shows the five food groups as swipeable pages and opens on the page that matches the type string
 * passed to newInstance. onCreate reads that string back from the arguments. onCreateView builds
 * the pager with a child-fragment adapter, jumps to the matching page, and then reports to the
 * repository each time scrolling comes to rest. goPrevious and goNext let a host step the pager
 * one page at a time.
 */
package gov.weltevel.startsimple.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.models.FoodGroup;

import timber.log.Timber;

public class FoodGroupsFragment extends SSFragment {
    /**
     * newInstance stores the type under this key and onCreate reads it back, so both sides must
     * use the same string.
     */
    private static final String ARG_FOOD_GROUP_TYPE = "food_group_type";
    /**
     * The adapter reports this fixed page count, so getItem assumes FoodGroup.foodGroups() holds
     * at least this many entries.
     */
    private static final int NUM_PAGES = 5;

    private ViewPager viewPager;
    private String foodGroupType;


    /**
     * Passing the type through arguments rather than a field lets it come back when the system
     * recreates the fragment.
     */
    public static FoodGroupsFragment newInstance(String foodGroupType) {
        FoodGroupsFragment fragment = new FoodGroupsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FOOD_GROUP_TYPE, foodGroupType);
        fragment.setArguments(args);
        return fragment;
    }

    public FoodGroupsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            foodGroupType = getArguments().getString(ARG_FOOD_GROUP_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_food_groups, container, false);

        viewPager = view.findViewById(R.id.pager);
        ScreenSlidePagerAdapter adapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        // foodGroupType must be non-null here, because a switch on a null String throws
        // NullPointerException. A value that matches no case leaves the pager on page 0.
        switch (foodGroupType) {
            case "fruits":
                viewPager.setCurrentItem(0);
                break;
            case "vegetables":
                viewPager.setCurrentItem(1);
                break;
            case "grains":
                viewPager.setCurrentItem(2);
                break;
            case "protein_foods":
                viewPager.setCurrentItem(3);
                break;
            case "dairy":
                viewPager.setCurrentItem(4);
                break;
        }

        // This listener is registered after the initial jump, so that setCurrentItem call does not
        // reach it.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Timber.d("state changed: %s", state);
                // Only the idle state is acted on, so a swipe that passes through dragging and
                // settling makes a single scrollFoodGroup call when it ends.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    Timber.d("SHOULD TRIGGER SCROLL END");
                    application().repository().input.scrollFoodGroup();
                }
            }
        });

        return view;
    }


    /**
     * ViewPager clamps the index, so goPrevious stays put on the first page and goNext stays put
     * on the last.
     */
    public void goPrevious() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
    }

    public void goNext() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }


    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            FoodGroup foodGroup = FoodGroup.foodGroups().get(position);
            return FoodGroupFragment.newInstance(foodGroup.foodGroupType);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
