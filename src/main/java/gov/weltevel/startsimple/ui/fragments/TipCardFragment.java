/*
 * Shows one tip card: its image, its text, a favorite toggle and a share action. The tip id comes
 * from the fragment arguments, and onCreate uses it to build the view model. onCreateView
 * subscribes the views to the view model outputs and sends favorite and share clicks back as
 * inputs. Sharing opens a share sheet when the view model emits a link object, not directly from
 * the click.
 */
package gov.weltevel.startsimple.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.jakewharton.rxbinding2.view.RxView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.services.ApiClient;
import gov.weltevel.startsimple.viewmodels.TipCardViewModel;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;

import okhttp3.OkHttpClient;

import timber.log.Timber;

public class TipCardFragment extends SSFragment {
    /**
     * Argument key under which newInstance stores the tip id.
     */
    private static final String ARG_TIP_ID = "tipId";

    public static TipCardFragment newInstance(String tipId) {
        TipCardFragment fragment = new TipCardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TIP_ID, tipId);
        fragment.setArguments(args);
        return fragment;
    }

    private TipCardViewModel.ViewModel viewModel;
    private String tipId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tipId = getArguments().getString(ARG_TIP_ID);
        }
        // When the fragment has no arguments, tipId stays null and the view model is built with
        // null.
        viewModel = new TipCardViewModel.ViewModel(application(), tipId);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_tip_card, container, false);

        ImageView tipImage = rootView.findViewById(R.id.image_tip);
        // Images are downloaded through the app's own OkHttp client instead of Picasso's default
        // downloader; its second argument is passed as true.
        OkHttpClient client = ApiClient.buildClient(application(), true);
        // A Picasso instance is built each time the view is created, with a listener that logs
        // each failed load under the "Picasso" tag.
        Picasso picasso = new Picasso.Builder(tipImage.getContext())
                .downloader(new OkHttp3Downloader(client))
                .listener((instance, uri, exception) -> {
                    Timber.tag("Picasso").e(exception);
                })
                .build();
        ProgressBar progressBar = rootView.findViewById(R.id.progress);
        addDisposable(viewModel.output.imageUrl()
                .subscribe((url) -> {
                    // The spinner is shown before each load and hidden by both callbacks, so it
                    // clears whether the image loads or fails.
                    progressBar.setVisibility(View.VISIBLE);
                    picasso.load(url)
                            .into(tipImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    progressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                }));

        TextView tipText = rootView.findViewById(R.id.text_tip);
        addDisposable(viewModel.output.text()
                .subscribe(tipText::setText));

        ImageButton favoriteButton = rootView.findViewById(R.id.btn_favorite);
        // Each emission swaps the icon between the on and off drawables; clicks only send
        // favorite() to the view model, and the icon changes when isFavorite emits again.
        addDisposable(viewModel.output.isFavorite()
                .subscribe((isFavorite) -> {
                    if (isFavorite) {
                        favoriteButton.setImageResource(R.drawable.btn_tip_favorite_on);
                    } else {
                        favoriteButton.setImageResource(R.drawable.btn_tip_favorite);
                    }
                }));
        addDisposable(RxView.clicks(favoriteButton).subscribe((unused) -> viewModel.input.favorite()));

        ImageButton shareButton = rootView.findViewById(R.id.btn_share);
        // A share click only notifies the view model; the sheet itself opens in the deepLink
        // subscription below.
        addDisposable(RxView.clicks(shareButton).subscribe((view) -> viewModel.input.share()));

        addDisposable(viewModel.output.deepLink()
                .subscribe((branchUniversalObject) -> {
                    // The link is tagged with channel, feature, campaign and stage values, so the
                    // links it creates can be told apart.
                    LinkProperties linkProperties = new LinkProperties()
                            .setChannel("android")
                            .setFeature("sharing")
                            .setCampaign("startsimple")
                            .setStage("tip");
                    FragmentActivity activity = getActivity();
                    // The sheet needs an activity for its drawables and its dialog, so nothing is
                    // shown once the fragment has left its activity.
                    if (activity != null) {
                        // The sheet uses the shared object's title and description, system icons
                        // for the copy and more-options entries, four preferred share targets, and
                        // the full-width style.
                        final ShareSheetStyle shareSheetStyle = new ShareSheetStyle(activity,
                                branchUniversalObject.getTitle(), branchUniversalObject.getDescription())
                                .setCopyUrlStyle(ContextCompat.getDrawable(activity, android.R.drawable.ic_menu_send),
                                        "Copy", "Added to clipboard")
                                .setMoreOptionStyle(ContextCompat.getDrawable(activity,
                                        android.R.drawable.ic_menu_search), "Show more")
                                .addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK)
                                .addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL)
                                .addPreferredSharingOption(SharingHelper.SHARE_WITH.MESSAGE)
                                .addPreferredSharingOption(SharingHelper.SHARE_WITH.HANGOUT)
                                .setAsFullWidthStyle(true)
                                .setSharingTitle("Share With");
                        branchUniversalObject.showShareSheet(getActivity(), linkProperties, shareSheetStyle,
                                new Branch.BranchLinkShareListener() {
                                    @Override
                                    public void onShareLinkDialogLaunched() {

                                    }

                                    @Override
                                    public void onShareLinkDialogDismissed() {

                                    }

                                    @Override
                                    public void onLinkShareResponse(String sharedLink, String sharedChannel, BranchError error) {

                                    }

                                    @Override
                                    public void onChannelSelected(String channelName) {

                                    }
                                });
                    }
                }));
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The view model is torn down before the base class finishes destroying the fragment,
        // matching the weekly progress screen.
        viewModel.onDestroy();
        super.onDestroy();
    }
}
