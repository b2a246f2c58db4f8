/*
 * Binds one favorited tip: a tip image loaded through a Picasso instance backed by the app's
 * OkHttp client, with a spinner until the load ends. It also shows the tip text and favorite and
 * share buttons, and both buttons report the tip to the Delegate.
 */
package gov.weltevel.startsimple.ui.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.libs.CircleTransform;
import gov.weltevel.startsimple.models.Favorite;
import gov.weltevel.startsimple.models.Tip;
import gov.weltevel.startsimple.services.ApiClient;

import okhttp3.OkHttpClient;

import timber.log.Timber;

public class FavoriteViewHolder extends SSViewHolder {
    private Favorite favorite;
    private final Delegate delegate;

    public FavoriteViewHolder(@NonNull View itemView, Delegate delegate) {
        super(itemView);
        this.delegate = delegate;
    }

    @Override
    public void bindData(Object data) {
        this.favorite = (Favorite) data;

        ImageView imageView = itemView.findViewById(R.id.image_tip);
        SSApplication app = (SSApplication) imageView.getContext().getApplicationContext();
        OkHttpClient client = ApiClient.buildClient(app, true);
        Context context = imageView.getContext();
        Picasso picasso = new Picasso.Builder(context)
                .downloader(new OkHttp3Downloader(client))
                .listener((picasso1, uri, exception) -> Timber.tag("Picasso").e(exception)).build();

        ProgressBar progressBar = itemView.findViewById(R.id.progress);

        // Uses the tip's own image URL and falls back to its goal's tip image URL only when the
        // tip's URL is null.
        String url = favorite.realmGet$tip().realmGet$imageUrl() != null ? favorite.realmGet$tip().realmGet$imageUrl() : favorite.realmGet$tip().goal().realmGet$tipImageUrl();
        // The spinner is shown before loading and hidden by either callback, so it goes away
        // whether the image arrives or fails.
        progressBar.setVisibility(View.VISIBLE);
        picasso.load(url)
                .transform(new CircleTransform())
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        progressBar.setVisibility(View.GONE);
                    }
                });

        TextView textTip = itemView.findViewById(R.id.text_tip);
        textTip.setText(favorite.realmGet$tip().realmGet$text());

        ImageButton btnFavorite = itemView.findViewById(R.id.btn_favorite);
        // The favorite icon reflects the stored isFavorite flag; tapping reports the tip without
        // changing the icon here.
        if (favorite.realmGet$isFavorite()) {
            btnFavorite.setImageResource(R.drawable.btn_tip_favorite_on);
        } else {
            btnFavorite.setImageResource(R.drawable.btn_tip_favorite);
        }
        // Listeners are replaced on every bind. The lambdas read the favorite field at click time,
        // so they act on the most recently bound favorite.
        btnFavorite.setOnClickListener(v -> delegate.clickFavorite(favorite.realmGet$tip()));

        ImageButton btnShare = itemView.findViewById(R.id.btn_share);
        btnShare.setOnClickListener(v -> delegate.clickShare(favorite.realmGet$tip()));
    }

    public interface Delegate {
        void clickFavorite(Tip tip);
        void clickShare(Tip tip);
    }
}
