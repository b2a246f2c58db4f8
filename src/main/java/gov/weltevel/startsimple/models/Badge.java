/*
 * Stores one badge as a Realm object that Gson fills from JSON, with fixed badge keys kept as
 * constants. It can also turn itself into a Wearable DataMap. dataMap copies the id, title and
 * image URL, then downloads the image with a Picasso instance built on the ApiClient HTTP client.
 * On a shared single-thread executor it scales the image to a 200 by 200 PNG Asset, then emits the
 * map once and completes. A failed download reaches the subscriber as an error instead.
 */
package gov.weltevel.startsimple.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import gov.weltevel.startsimple.R;
import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.services.ApiClient;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

import timber.log.Timber;

@SuppressWarnings("WeakerAccess")
public class Badge extends RealmObject {

    /**
     * Fixed badge key strings for callers; no code in this class reads them.
     */
    public static final String PROTEIN_FOODS_GOALS_STREAK = "protein_foods_goals_streak";
    public static final String DAIRY_GOALS_STREAK = "dairy_goals_streak";
    public static final String GRAIN_GOALS_STREAK = "grain_goals_streak";
    public static final String FRUIT_GOALS_STREAK = "fruit_goals_streak";
    public static final String VEGETABLE_GOALS_STREAK = "vegetable_goals_streak";
    public static final String FIVE_DAY_STREAK = "five_day_streak";
    public static final String STEP_UP = "step_up";
    public static final String FAVORITE_FAN = "favorite_fan";
    public static final String FIRST_GOAL_DONE = "first_goal_done";
    public static final String SUPER_SHARER = "super_sharer";
    public static final String PERFECT_WEEK = "perfect_week";
    public static final String MYPLATE_101 = "myplate_101";
    public static final String STREAK_10 = "streak_10";
    public static final String STREAK_15 = "streak_15";
    public static final String STREAK_25 = "streak_25";
    public static final String STREAK_50 = "streak_50";
    public static final String STREAK_75 = "streak_75";
    public static final String STREAK_100 = "streak_100";
    public static final String ANNIVERSARY_1W = "anniversary_1w";
    public static final String ANNIVERSARY_1M = "anniversary_1m";
    public static final String ANNIVERSARY_1Y = "anniversary_1y";
    public static final String MILESTONE_25 = "milestone_25";
    public static final String MILESTONE_50 = "milestone_50";
    public static final String MILESTONE_100 = "milestone_100";
    public static final String MILESTONE_250 = "milestone_250";
    public static final String MILESTONE_500 = "milestone_500";
    public static final String MILESTONE_1000 = "milestone_1000";
    public static final String TWO_DAY_STREAK = "two_day_streak";

    public static final String MY_PLATE = "my_plate";

    /**
     * PrimaryKey makes id unique among stored Badge objects, and Expose lets Gson fill it from the
     * JSON key "id".
     */
    @PrimaryKey
    @Expose
    public String id;

    @Expose
    public String title;

    @Expose
    public String instructions;

    @Expose
    public String earned;

    /**
     * SerializedName maps snake_case JSON keys to camelCase fields; fields without it use their
     * own name as the JSON key.
     */
    @SerializedName("image_url")
    @Expose
    public String imageUrl;

    @SerializedName("incomplete_image_url")
    @Expose
    public String incompleteImageUrl;

    @SerializedName("lottie_url")
    @Expose
    public String lottieUrl;

    @Expose
    public String completed;

    @SerializedName("badge_group_id")
    @Expose
    public String badgeGroupId;

    @SerializedName("updated_at")
    @Expose
    public Date updatedAt;

    /**
     * The JSON booleans food_group, single, challenge and balloons land in is-prefixed fields. A
     * key missing from the JSON leaves the false set by the constructor.
     */
    @SerializedName("food_group")
    @Expose
    public boolean isFoodGroup;

    @SerializedName("single")
    @Expose
    public boolean isSingle;

    @Expose
    public String color;
    @SerializedName("challenge")
    @Expose
    public boolean isChallenge;

    @SerializedName("balloons")
    @Expose
    public boolean isBalloons;

    @Expose
    public int order;

    /**
     * Defaults to 32 when the JSON has no padding key. Gson runs the no-argument constructor,
     * which applies this initializer, before it fills fields.
     */
    @Expose
    public int padding = 32;

    /**
     * Realm and Gson both use a public no-argument constructor. The flags and order are set here
     * explicitly, matching the Java defaults of false and 0.
     */
    public Badge() {
        isFoodGroup = false;
        isSingle = false;
        isChallenge = false;
        isBalloons = false;
        order = 0;
    }

    /**
     * Picks the gray placeholder drawable: the challenge variant when isChallenge is true, and the
     * plain one otherwise.
     */
    public int genericImage() {
        return isChallenge ? R.drawable.badge_challenge_gray : R.drawable.badge_gray;
    }

    /**
     * One thread shared by every Badge. Bitmap scaling and PNG encoding for many badges therefore
     * run one after another, and off the main thread where Picasso calls Target methods.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public Observable<DataMap> dataMap(final Context context) {
        Timber.d("creating badge data map");
        // The three values are copied into locals before the Observable is built. The callbacks
        // that run later on other threads then never read this Realm object, which may only be
        // read on the thread that owns it.
        final String dataId = this.id;
        final String dataTitle = this.title;
        final String dataImageUrl = this.imageUrl;

        // Each subscription builds its own Picasso and starts its own image load. The subscriber
        // gets either one DataMap followed by completion, or a single error.
        return new Observable<DataMap>() {
            @Override
            protected void subscribeActual(Observer<? super DataMap> observerDataMap) {
                Target targetBitmap = new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        Timber.d("on badge bitmap loaded");
                        // onNext and onComplete are called from the executor thread, so downstream
                        // operators run there unless they switch threads with observeOn.
                        executor.execute(() -> {
                            Timber.d("executing data map creation");
                            DataMap dataMap = new DataMap();
                            dataMap.putString("id", dataId);
                            dataMap.putString("name", dataTitle);
                            // The keys id, name and image form the map layout that any consumer of
                            // this DataMap has to read.
                            dataMap.putAsset("image", Badge.createAssetFromBitmap(bitmap));
                            observerDataMap.onNext(dataMap);
                            observerDataMap.onComplete();
                        });
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        Timber.e("badge bitmap failed: %s", e.getLocalizedMessage());
                        // The exception is forwarded untouched and ends the stream without any
                        // DataMap.
                        observerDataMap.onError(e);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };

                // The application context must be an SSApplication, or this cast throws
                // ClassCastException inside subscribe.
                OkHttpClient client = ApiClient.buildClient((SSApplication) context.getApplicationContext(), true);
                // Downloads go through the OkHttp client built above, and every load error is also
                // logged under the Picasso tag.
                Picasso picasso = new Picasso.Builder(context)
                        .downloader(new OkHttp3Downloader(client))
                        .listener((picassoInstance, uri, exception) -> {
                            Timber.tag("Picasso").e(exception);
                        })
                        .build();
                Timber.d("should load badge image into target");
                picasso.load(dataImageUrl).into(targetBitmap);
            }
        };
    }

    /**
     * Scales to a fixed 200 by 200 with filtering off (the false argument), regardless of the
     * source aspect ratio, so a 400 by 200 image is squashed to a square. PNG is lossless, so the
     * quality value of 100 has no effect. The encoded bytes become the Asset.
     */
    private static Asset createAssetFromBitmap(Bitmap bitmap) {
        final int width = 200;
        final int height = 200;
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
        byte[] byteArray = byteStream.toByteArray();
        return Asset.createFromBytes(byteArray);
    }

    /* Realm accessors */

    public String realmGet$color() {
        // Each accessor returns its field directly, with no conversion or null check.
        return color;
    }

    public String realmGet$earned() {
        return earned;
    }

    public String realmGet$id() {
        return id;
    }

    public String realmGet$imageUrl() {
        return imageUrl;
    }

    public String realmGet$instructions() {
        return instructions;
    }

    public String realmGet$incompleteImageUrl() {
        return incompleteImageUrl;
    }

    public boolean realmGet$isBalloons() {
        return isBalloons;
    }

    public boolean realmGet$isChallenge() {
        return isChallenge;
    }

    public boolean realmGet$isFoodGroup() {
        return isFoodGroup;
    }

    public boolean realmGet$isSingle() {
        return isSingle;
    }

    public String realmGet$lottieUrl() {
        return lottieUrl;
    }

    public int realmGet$order() {
        return order;
    }

    public String realmGet$title() {
        return title;
    }
}
