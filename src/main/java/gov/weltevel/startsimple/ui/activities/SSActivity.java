/*
 * Base class that every screen here extends. It casts the application object to SSApplication to
 * reach shared services, and it collects Rx subscriptions in one CompositeDisposable. It also
 * opens a share sheet for a deep link. Subclasses register each subscription with addDisposable in
 * onCreate, and all of them are cleared together in onDestroy.
 */
package gov.weltevel.startsimple.ui.activities;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import gov.weltevel.startsimple.SSApplication;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base activity: reaches the application's services, and keeps the screen's subscriptions until
 * it is destroyed.
 */
public abstract class SSActivity extends AppCompatActivity {
    /**
     * The screen owns this for its whole life. clear() disposes the members but leaves the
     * container usable, unlike dispose().
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    protected SSApplication application() {
        // The cast throws ClassCastException if the manifest names a different Application class.
        return (SSApplication) getApplication();
    }

    protected void addDisposable(Disposable disposable) {
        compositeDisposable.add(disposable);
    }

    /** Opens the share sheet for a deep link, tagged with the screen it comes from. */
    protected void share(BranchUniversalObject deepLink, String stage) {
        // Channel android, feature sharing and campaign startsimple are fixed; only the stage
        // changes, for example tip when called from TipActivity.
        deepLink.showShareSheet(this,
                new LinkProperties().setChannel("android").setFeature("sharing").setCampaign("startsimple").setStage(stage),
                new ShareSheetStyle(this, deepLink.getTitle(), deepLink.getDescription())
                        .setCopyUrlStyle(ContextCompat.getDrawable(this, android.R.drawable.ic_menu_send), "Copy", "Added to clipboard")
                        .setMoreOptionStyle(ContextCompat.getDrawable(this, android.R.drawable.ic_menu_search), "Show more")
                        .addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL)
                        .addPreferredSharingOption(SharingHelper.SHARE_WITH.MESSAGE)
                        .setSharingTitle("Share With"),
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

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, so no subscriber touches views after the activity is
        // torn down.
        compositeDisposable.clear();
        super.onDestroy();
    }
}
