/*
 * Drives a single tip card. The tip is loaded from the store at construction and split into its
 * text, an image URL and a favorite flag for the current user. A favorite tap toggles the stored
 * favorite and logs a heart or unheart event with goal and tip details. It then pushes the new
 * flag and forwards newly added favorites to the repository, also confirming the first favorite
 * when it is the user's only one. A share tap logs an event and builds a Branch deep-link object
 * for the tip. Taps that arrive before the tip has emitted, or for favorites before a valid user
 * has, are dropped by withLatestFrom.
 */
package gov.weltevel.startsimple.viewmodels;

import android.os.Bundle;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Favorite;
import gov.weltevel.startsimple.models.Goal;
import gov.weltevel.startsimple.models.Tip;
import gov.weltevel.startsimple.models.User;

import io.branch.indexing.BranchUniversalObject;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.UUID;

public interface TipCardViewModel {
    interface Input {
        void favorite();
        void share();
        void loadImage();
    }

    interface Output {
        Observable<BranchUniversalObject> deepLink();
        Observable<String> imageUrl();
        Observable<String> text();
        Observable<Boolean> isFavorite();
    }

    final class ViewModel extends SSViewModel implements Input, Output {
        public final Input input = this;
        public final Output output = this;

        // INPUTS
        private final PublishSubject<Boolean> favoriteSubject = PublishSubject.create();
        private final PublishSubject<Boolean> shareSubject = PublishSubject.create();

        // PRIVATE SUBJECTS
        private final BehaviorSubject<Tip> tipSubject = BehaviorSubject.create();

        // OUTPUTS
        private final PublishSubject<BranchUniversalObject> deepLinkSubject = PublishSubject.create();
        /**
         * Behavior subjects for the outputs, so a view that subscribes late still gets the last
         * image URL, text and favorite state.
         */
        private final BehaviorSubject<String> imageUrlSubject = BehaviorSubject.create();
        private final BehaviorSubject<String> textSubject = BehaviorSubject.create();
        private final BehaviorSubject<Boolean> isFavoriteSubject = BehaviorSubject.create();
        /**
         * Starts at true so the image URL is computed as soon as the tip arrives. Each loadImage()
         * call re-emits and recomputes the URL from the current tip.
         */
        private final BehaviorSubject<Boolean> loadImageSubject = BehaviorSubject.createDefault(true);

        // INPUT METHODS
        @Override
        public void favorite() {
            this.favoriteSubject.onNext(true);
        }

        @Override
        public void share() {
            this.shareSubject.onNext(true);
        }

        // OUTPUTS
        @Override
        public Observable<BranchUniversalObject> deepLink() {
            return this.deepLinkSubject;
        }

        @Override
        public Observable<String> imageUrl() {
            return this.imageUrlSubject;
        }

        @Override
        public Observable<String> text() {
            return this.textSubject;
        }

        @Override
        public Observable<Boolean> isFavorite() {
            return this.isFavoriteSubject;
        }

        @Override
        public void loadImage() {
            loadImageSubject.onNext(true);
        }

        public ViewModel(final SSApplication application, final String tipId) {
            super(application);

            // Emits only a loaded, valid user for a non-null repository user id.
            Observable<User> userObservable = application().repository().output
                    .userId()
                    .filter(uid -> uid.userId != null)
                    .flatMap(id -> store().user(id.userId).filter(User::isLoaded).toObservable())
                    .filter(User::isValid);

            // Picks the tip's own imageUrl first, then the goal's tipImageUrl, else an empty
            // string that the filter below drops. Example: tip URL null and goal URL "g" gives
            // "g". Both null gives "", so nothing is emitted and imageUrlSubject keeps its earlier
            // value.
            Observable.combineLatest(loadImageSubject, tipSubject, (aBoolean, tip) -> {
                if (tip.realmGet$imageUrl() != null) {
                    return tip.realmGet$imageUrl();
                }
                else {
                    final Goal goal = store().goal(tip.realmGet$goalId());
                    if (goal != null && goal.realmGet$tipImageUrl() != null) {
                        return goal.realmGet$tipImageUrl();
                    }
                }
                return "";
            })
                    .filter(url -> url.length() > 0)
                    .subscribe(this.imageUrlSubject);

            this.tipSubject
                    .map(Tip::realmGet$text)
                    .subscribe(this.textSubject);

            // Recomputed whenever the user or the tip emits; a toggle alone does not trigger this
            // path, which is why the favorite pipeline pushes the flag itself.
            Observable.combineLatest(userObservable, tipSubject, (user, tip) -> {
                return store().isFavorite(user.realmGet$id(), tip.realmGet$id());
            })
                    .subscribe(this.isFavoriteSubject);

            addDisposable(favoriteSubject
                    .withLatestFrom(userObservable, tipSubject, (b, user, tip) -> {
                        // The returned Favorite's isFavorite is read as the state after the
                        // toggle; the logging, the flag and the repository call below all use it.
                        final Favorite favorite = store().toggleFavorite(user, tip);

                        final Goal goal = store().goal(tip.realmGet$goalId());
                        final Bundle bundle = new Bundle();
                        bundle.putString("goal", goal.realmGet$id());
                        bundle.putString("goal_name", goal.realmGet$name());
                        bundle.putString("food_group", goal.realmGet$foodGroupType());
                        bundle.putString("tip", tip.realmGet$id());
                        bundle.putString("tip_text", tip.realmGet$text());
                        if (favorite.realmGet$isFavorite()) {
                            application().tracking().log("click_tip_heart", bundle);
                        }
                        else {
                            application().tracking().log("click_tip_unheart", bundle);
                        }

                        return favorite;
                    })
                    .subscribe(favorite -> {
                        // Updates the heart right after the toggle, since the combineLatest above
                        // does not re-run on a tap.
                        isFavoriteSubject.onNext(favorite.realmGet$isFavorite());
                        final int totalFavoritesCount = store().favorites(favorite.realmGet$userId()).size();
                        // A count of exactly 1 right after adding means this is the user's first
                        // favorite. Example: the user had 0 favorites, adds one, the count is 1,
                        // so the first-favorite confirmation fires. Adding a second gives 2, so it
                        // does not.
                        if (favorite.realmGet$isFavorite() && totalFavoritesCount == 1) {
                            application.repository().input.confirmFirstFavorite();
                        }
                        if (favorite.realmGet$isFavorite()) {
                            // Only added favorites go to the repository; an unfavorite stops at
                            // the local toggle.
                            application.repository().favorite(favorite);
                        }
                    }));

            // Needs only the tip, so sharing works even before a valid user has emitted.
            shareSubject
                    .withLatestFrom(tipSubject, (b, tip) -> {
                        final Goal goal = store().goal(tip.realmGet$goalId());
                        final Bundle bundle = new Bundle();
                        bundle.putString("goal", goal.realmGet$id());
                        bundle.putString("goal_name", goal.realmGet$name());
                        bundle.putString("food_group", goal.realmGet$foodGroupType());
                        bundle.putString("tip", tip.realmGet$id());
                        bundle.putString("tip_text", tip.realmGet$text());
                        application().tracking().log("click_tip_share", bundle);

                        // The random UUID in the canonical identifier makes every share a distinct
                        // object, even for the same tip. The content image comes from the goal's
                        // tipImageUrl, not from the tip's own URL.
                        return new BranchUniversalObject()
                                .setCanonicalIdentifier("tip/" + tip.realmGet$id() + "/" + UUID.randomUUID().toString())
                                .setTitle("Start Simple with MyPlate")
                                .setContentDescription(tip.realmGet$text() + "\nFor more tips, download Start Simple with MyPlate here!")
                                .setContentImageUrl(goal.realmGet$tipImageUrl())
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);
                    })
                    .subscribe(deepLinkSubject);

            // Pushed last, after every pipeline that reads tipSubject is subscribed.
            this.tipSubject.onNext(store().tip(tipId));
        }
    }
}
