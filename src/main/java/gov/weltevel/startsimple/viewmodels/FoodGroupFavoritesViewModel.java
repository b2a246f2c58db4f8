/*
 * Drives the favorites list for one food group: on each resume, with the latest loaded user, it
 * reads that user's favorites in the group from the store. Removing a favorite takes two steps.
 * clickFavorite logs the tap and emits promptRemove, and only confirmRemove feeds favoriteSubject,
 * which updates the favorite in the store, logs the confirmation, reloads the list and may sync
 * with the repository. Sharing a tip logs the tap and emits a link object for the view.
 */
package gov.weltevel.startsimple.viewmodels;

import android.os.Bundle;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Favorite;
import gov.weltevel.startsimple.models.FoodGroup;
import gov.weltevel.startsimple.models.Goal;
import gov.weltevel.startsimple.models.Tip;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.ui.adapters.FoodGroupFavoritesAdapter;

import io.branch.indexing.BranchUniversalObject;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.realm.internal.ManageableObject;

import java.util.List;
import java.util.UUID;

import timber.log.Timber;

public interface FoodGroupFavoritesViewModel {

    interface Input {
        void onResume();

        void confirmRemove(final Tip tip);
    }

    interface Output {
        Observable<List<Favorite>> dataSource();

        Observable<BranchUniversalObject> deepLink();

        Observable<Tip> promptRemove();
    }

    final class ViewModel extends SSViewModel implements Input, Output, FoodGroupFavoritesAdapter.Delegate {
        public final Input input = this;
        public final Output output = this;
        private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
        private final BehaviorSubject<List<Favorite>> dataSourceSubject = BehaviorSubject.create();
        /**
         * Fed only by confirmRemove, never by the heart tap itself.
         */
        private final PublishSubject<Tip> favoriteSubject = PublishSubject.create();
        private final PublishSubject<Tip> shareSubject = PublishSubject.create();
        private final PublishSubject<BranchUniversalObject> deepLinkSubject = PublishSubject.create();
        private final PublishSubject<Tip> promptRemoveSubject = PublishSubject.create();

        public ViewModel(final SSApplication application, final FoodGroup foodGroup) {
            super(application);

            // Emits the current user once the repository holds a non-null id and the stored user
            // is loaded and valid.
            final Observable<User> userObservable = application().repository().output.userId()
                    .filter(p -> p.userId != null)
                    .flatMap(userId -> store().user(userId.userId).filter(user -> user.isLoaded()).toObservable())
                    .filter(ManageableObject::isValid);

            // Nothing is emitted until onResume has run and a user has arrived. After that, each
            // resume or new user re-queries the store for this food group only.
            Observable.combineLatest(onResumeSubject, userObservable, (b, user) -> {
                return store().favorites(user.realmGet$id(), foodGroup);
            }).subscribe(dataSourceSubject);

            // A confirm that arrives before any user has emitted is dropped by withLatestFrom.
            addDisposable(favoriteSubject
                    .withLatestFrom(userObservable, (tip, user) -> {
                        // The isFavorite flag of the returned favorite decides, in the subscriber
                        // below, whether the repository is told.
                        final Favorite favorite = store().toggleFavorite(user, tip);

                        // The tip's goal must exist, because its fields are read without a null
                        // check. The same five tracking parameters are built for the tap and share
                        // events.
                        final Goal goal = store().goal(tip.realmGet$goalId());
                        final Bundle parameters = new Bundle();
                        parameters.putString("goal", goal.realmGet$id());
                        parameters.putString("goal_name", goal.realmGet$name());
                        parameters.putString("food_group", goal.realmGet$foodGroupType());
                        parameters.putString("tip", tip.realmGet$id());
                        parameters.putString("tip_text", tip.realmGet$text());
                        application().tracking().log("click_favorite_tip_unheart_confirm", parameters);

                        return favorite;
                    })
                    .subscribe(favorite -> {
                        Timber.d("un-favorited tip");
                        // update the tips
                        onResumeSubject.onNext(true);

                        // trigger sync with repository
                        if (favorite.realmGet$isFavorite()) {
                            // Only a favorite whose isFavorite is true is passed to the
                            // repository; a result with isFavorite false leaves the repository
                            // untouched in this chain.
                            application.repository().favorite(favorite);
                        }
                    }));

            // Each share yields a new link object whose canonical identifier ends in a random
            // UUID, so sharing tip "t7" twice gives two different "tip/t7/..." identifiers. The
            // image comes from the tip's goal, not from the tip. No user is needed, so shares work
            // before a user loads.
            shareSubject
                    .map(tip -> {
                        final Goal goal = store().goal(tip.realmGet$goalId());
                        final Bundle parameters = new Bundle();
                        parameters.putString("goal", goal.realmGet$id());
                        parameters.putString("goal_name", goal.realmGet$name());
                        parameters.putString("food_group", goal.realmGet$foodGroupType());
                        parameters.putString("tip", tip.realmGet$id());
                        parameters.putString("tip_text", tip.realmGet$text());
                        application().tracking().log("click_tip_share", parameters);

                        return new BranchUniversalObject()
                                .setCanonicalIdentifier("tip/" + tip.realmGet$id() + "/" + UUID.randomUUID().toString())
                                .setTitle("Start Simple with MyPlate")
                                .setContentDescription(tip.realmGet$text() + "\nFor more tips, download Start Simple with MyPlate here!")
                                .setContentImageUrl(goal.realmGet$tipImageUrl())
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);
                    })
                    .subscribe(deepLinkSubject);
        }

        @Override
        public void onResume() {
            onResumeSubject.onNext(true);
        }

        @Override
        public Observable<List<Favorite>> dataSource() {
            return dataSourceSubject;
        }

        /**
         * Logs the heart tap and only asks for confirmation; the store is not changed until
         * confirmRemove is called.
         */
        @Override
        public void clickFavorite(final Tip tip) {
            final Goal goal = store().goal(tip.realmGet$goalId());
            final Bundle parameters = new Bundle();
            parameters.putString("goal", goal.realmGet$id());
            parameters.putString("goal_name", goal.realmGet$name());
            parameters.putString("food_group", goal.realmGet$foodGroupType());
            parameters.putString("tip", tip.realmGet$id());
            parameters.putString("tip_text", tip.realmGet$text());
            application().tracking().log("click_favorite_tip_unheart", parameters);

            promptRemoveSubject.onNext(tip);
        }

        @Override
        public void clickShare(final Tip tip) {
            shareSubject.onNext(tip);
        }

        @Override
        public Observable<BranchUniversalObject> deepLink() {
            return deepLinkSubject;
        }

        @Override
        public Observable<Tip> promptRemove() {
            return promptRemoveSubject;
        }

        @Override
        public void confirmRemove(final Tip tip) {
            favoriteSubject.onNext(tip);
        }
    }
}
