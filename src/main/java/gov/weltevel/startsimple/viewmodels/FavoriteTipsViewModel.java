/*
 * Builds the favorite-tips overview. On each resume, combined with the latest loaded user, it
 * counts the user's favorites per food group for the list and checks whether any favorites exist
 * at all. Tapping a food group in the adapter logs a tracking event and asks the view to open that
 * group's favorites.
 */
package gov.weltevel.startsimple.viewmodels;

import android.os.Bundle;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.FoodGroup;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.ui.adapters.FavoriteTipsAdapter;
import gov.weltevel.startsimple.ui.adapters.data.FoodGroupTipsData;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.realm.internal.ManageableObject;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public interface FavoriteTipsViewModel {

    interface Input {
        void onResume();
    }

    interface Output {
        Observable<List<FoodGroupTipsData>> dataSource();

        Observable<Boolean> hasFavorites();

        Observable<FoodGroup> startFoodGroupFavoritesActivity();
    }

    final class ViewModel extends SSViewModel implements Input, Output, FavoriteTipsAdapter.Delegate {
        public final Input input = this;
        public final Output output = this;
        private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
        private final BehaviorSubject<List<FoodGroupTipsData>> dataSourceSubject = BehaviorSubject.create();
        private final BehaviorSubject<Boolean> hasFavoritesSubject = BehaviorSubject.create();
        private final PublishSubject<FoodGroup> startFoodGroupFavoritesActivitySubject = PublishSubject.create();

        public ViewModel(final SSApplication application) {
            super(application);

            // Yields the current user only when the repository id is non-null and the stored user
            // is loaded and valid.
            final Observable<User> userObservable = application().repository().output.userId()
                    .filter(p -> p.userId != null)
                    .flatMap(userId -> store().user(userId.userId).filter(user -> user.isLoaded()).toObservable())
                    .filter(ManageableObject::isValid);

            // combineLatest waits until onResume has been called once and a user has arrived, then
            // recomputes whenever either emits. Each resume rebuilds the list from the store, so
            // counts changed on other screens show up on return. Entries follow the order of
            // FoodGroup.foodGroups(): a group holding three favorites gets a count of 3, and one
            // with none gets 0.
            Observable.combineLatest(onResumeSubject, userObservable, (b, user) -> {
                List<FoodGroupTipsData> foodGroupTipsData = new ArrayList<>();
                for (final FoodGroup foodGroup : FoodGroup.foodGroups()) {
                    Timber.d("adding food group: %s", foodGroup.foodGroupType);
                    int numberOfTips = store().favorites(user.realmGet$id(), foodGroup).size();
                    foodGroupTipsData.add(new FoodGroupTipsData(foodGroup, numberOfTips));
                }
                return foodGroupTipsData;
            }).subscribe(dataSourceSubject);

            // This chain is separate from the list chain, so it subscribes to userObservable and
            // runs the user lookup on its own. It yields true when the user has at least one
            // favorite in any group.
            Observable.combineLatest(onResumeSubject, userObservable, (b, user) -> {
                final int numberOfFavorites = store().favorites(user.realmGet$id()).size();
                return (numberOfFavorites > 0);
            }).subscribe(hasFavoritesSubject);
        }

        @Override
        public void onResume() {
            onResumeSubject.onNext(true);
        }

        @Override
        public Observable<List<FoodGroupTipsData>> dataSource() {
            return dataSourceSubject;
        }

        @Override
        public Observable<Boolean> hasFavorites() {
            return hasFavoritesSubject;
        }

        /**
         * The tracking event is logged before the navigation event, so it is recorded even if
         * nothing observes startFoodGroupFavoritesActivity.
         */
        @Override
        public void clickFoodGroup(FoodGroup foodGroup) {
            Bundle parameters = new Bundle();
            parameters.putString("food_group", foodGroup.foodGroupType);
            application().tracking().log("click_favorite_food_group", parameters);

            startFoodGroupFavoritesActivitySubject.onNext(foodGroup);
        }

        @Override
        public Observable<FoodGroup> startFoodGroupFavoritesActivity() {
            return startFoodGroupFavoritesActivitySubject;
        }
    }
}
