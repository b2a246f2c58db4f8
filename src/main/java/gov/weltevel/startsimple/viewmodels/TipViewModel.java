/*
 * Backs a pager of tips for one goal. The goal is loaded at construction and combined with the
 * current valid user to produce a list of TipData (tip plus favorite flag) in tipsSubject.
 * Favorite clicks from the adapter replace that list with an updated copy. Page positions from
 * pageScrolled drive PageData, swipe tracking and the tip that share() picks, while clickShare
 * builds a deep link for the tip it is given. Recipe clicks turn the goal's food group into a
 * recipe URL, and badges from the repository are forwarded only while the screen is active between
 * onResume and onPause.
 */
package gov.weltevel.startsimple.viewmodels;

import android.os.Bundle;
import android.util.Pair;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.Badge;
import gov.weltevel.startsimple.models.Favorite;
import gov.weltevel.startsimple.models.FoodGroup;
import gov.weltevel.startsimple.models.Goal;
import gov.weltevel.startsimple.models.Tip;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.ui.adapters.TipAdapter;
import gov.weltevel.startsimple.viewmodels.data.TipData;

import io.branch.indexing.BranchUniversalObject;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

public interface TipViewModel {
    interface Input {
        void onResume();

        void onPause();

        void share();

        void clickRecipe();

        void pageScrolled(int page);
    }

    interface Output {
        Observable<BranchUniversalObject> deepLink();

        Observable<List<TipData>> tips();

        Observable<ViewModel.PageData> pageData();

        Observable<Boolean> showConfirmation();

        Observable<String> startRecipeActivity();

        BehaviorSubject<Boolean> isFavorite();

        Observable<Goal> goal();

        Observable<Badge> startEarnBadgeActivity();
    }

    final class ViewModel extends SSViewModel implements Input, Output, TipAdapter.Delegate {
        /**
         * Starts false; onResume pushes true and onPause pushes false. It gates whether an earned
         * badge opens the badge screen.
         */
        private final BehaviorSubject<Boolean> isActiveSubject = BehaviorSubject.createDefault(false);
        private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
        private final PublishSubject<Boolean> onPauseSubject = PublishSubject.create();
        private final BehaviorSubject<Goal> goalSubject = BehaviorSubject.create();
        /**
         * Carries favorite taps from the adapter delegate, each with the TipData of the tapped
         * card.
         */
        private final PublishSubject<TipData> favoriteSubject = PublishSubject.create();

        private final PublishSubject<TipData> clickShareSubject = PublishSubject.create();
        private final PublishSubject<Boolean> shareSubject = PublishSubject.create();
        /**
         * Starts at 0, so share() and PageData work before any scroll has been reported.
         */
        private final BehaviorSubject<Integer> pageSubject = BehaviorSubject.createDefault(0);
        private final PublishSubject<BranchUniversalObject> deepLinkSubject = PublishSubject.create();

        // OUTPUT
        private final BehaviorSubject<List<TipData>> tipsSubject = BehaviorSubject.create();

        private final BehaviorSubject<PageData> pageDataSubject = BehaviorSubject.create();
        /**
         * Raw page positions. The swipe tracking reads them deduplicated, while pageSubject
         * receives every one.
         */
        private final PublishSubject<Integer> pageScrolledSubject = PublishSubject.create();

        private final PublishSubject<Boolean> showConfirmationSubject = PublishSubject.create();

        // INPUTS
        private final PublishSubject<Boolean> clickRecipeSubject = PublishSubject.create();

        // INTERNAL
        private final PublishSubject<String> startRecipeActivitySubject = PublishSubject.create();
        private final PublishSubject<Badge> startEarnBadgeActivitySubject = PublishSubject.create();
        private final BehaviorSubject<Boolean> isFavoriteSubject = BehaviorSubject.create();

        public final Input input = this;
        public final Output output = this;

        @Override
        public Observable<Goal> goal() {
            return goalSubject;
        }

        @Override
        public void share() {
            this.shareSubject.onNext(true);
        }

        @Override
        public Observable<BranchUniversalObject> deepLink() {
            return this.deepLinkSubject;
        }

        @Override
        public Observable<PageData> pageData() {
            return this.pageDataSubject;
        }

        // OUTPUTS
        @Override
        public Observable<Boolean> showConfirmation() {
            return this.showConfirmationSubject;
        }

        @Override
        public void clickRecipe() {
            clickRecipeSubject.onNext(true);
        }

        @Override
        public void pageScrolled(int page) {
            pageScrolledSubject.onNext(page);
        }

        @Override
        public Observable<String> startRecipeActivity() {
            return startRecipeActivitySubject;
        }

        @Override
        public Observable<Badge> startEarnBadgeActivity() {
            return startEarnBadgeActivitySubject;
        }

        @Override
        public void onResume() {
            onResumeSubject.onNext(true);
        }

        @Override
        public void onPause() {
            // The false emitted here is the value isActiveSubject ends up holding; onResume sends
            // true through a separate subject into the same target.
            onPauseSubject.onNext(false);
        }

        @Override
        public Observable<List<TipData>> tips() {
            return tipsSubject;
        }

        @Override
        public void clickShare(TipData tipData) {
            // Adapter-driven share of a specific card, separate from share(), which uses the
            // current page.
            this.clickShareSubject.onNext(tipData);
        }

        @Override
        public void clickFavorite(TipData tipData) {
            this.favoriteSubject.onNext(tipData);
        }

        @Override
        public BehaviorSubject<Boolean> isFavorite() {
            return isFavoriteSubject;
        }

        public ViewModel(final SSApplication application, final String goalId) {
            super(application);

            Observable<User> userObservable = application().repository().output
                    .userId()
                    .filter(uid -> uid.userId != null)
                    .flatMap(id -> store().user(id.userId).filter(User::isLoaded).toObservable())
                    .filter(User::isValid);

            // Rebuilt whenever the goal or the user emits, by asking the store for each tip's
            // favorite state. Unlike the share and swipe paths, no deletedAt filter is applied
            // here, so the list follows goal.realmGet$tips() as it is.
            final Observable<List<TipData>> tipDataObservable = Observable.combineLatest(goalSubject, userObservable, (goal, user) -> {
                final List<TipData> tipsData = new ArrayList<>();

                final RealmList<Tip> tips = goal.realmGet$tips();
                for (Tip tip : tips) {
                    final boolean isFavorite = store().isFavorite(user.realmGet$id(), tip.realmGet$id());
                    final TipData tipData = new TipData(tip, isFavorite);
                    tipsData.add(tipData);
                }

                Timber.i(tipsData.toString());

                return tipsData;
            });
            // tipsSubject has two writers, this rebuild and the favorite pipeline below. Whichever
            // emits last sets the list the adapter sees.
            addDisposable(tipDataObservable.subscribe(tips -> tipsSubject.onNext(tips)));

            final Observable<List<TipData>> favoriteObservable = favoriteSubject
                    .withLatestFrom(tipsSubject, userObservable, (tipData, tips, user) -> {
                        final Tip tip = tipData.tip;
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

                        // Copies the list and replaces only the entry with the tapped tip's id,
                        // giving it the post-toggle flag; other entries are reused as they are.
                        // Example: [A(false), B(true)] with A toggled on gives [A'(true),
                        // B(true)].
                        final List<TipData> copiedTips = new ArrayList<>();

                        for (TipData td : tips) {
                            if (td.tip.realmGet$id().equals(tipData.tip.realmGet$id())) {
                                final TipData newTipData = new TipData(td.tip, favorite.realmGet$isFavorite());
                                copiedTips.add(newTipData);
                            }
                            else {
                                copiedTips.add(td);
                            }
                        }

                        // A count of 1 right after adding marks the user's first favorite and
                        // triggers the one-time confirmation path in the repository.
                        final int totalFavoritesCount = store().favorites(favorite.realmGet$userId()).size();
                        if (favorite.realmGet$isFavorite() && totalFavoritesCount == 1) {
                            application.repository().input.confirmFirstFavorite();
                        }
                        // Only additions are forwarded to the repository; removals stay local.
                        if (favorite.realmGet$isFavorite()) {
                            application.repository().favorite(favorite);
                        }

                        return copiedTips;
                    });
            addDisposable(favoriteObservable.subscribe(tips -> tipsSubject.onNext(tips)));

            // Shares a specific card without logging, and uses only the tip's own image. The
            // random UUID keeps each identifier unique.
            clickShareSubject
                    .map(tipData -> {
                        final Tip tip = tipData.tip;
                        String imageUrl = null;
                        if (tip.realmGet$imageUrl() != null) { imageUrl = tip.realmGet$imageUrl(); }

                        final BranchUniversalObject object = new BranchUniversalObject()
                                .setCanonicalIdentifier("tip/" + tip.realmGet$id() + "/" + UUID.randomUUID().toString())
                                .setTitle("Start Simple with MyPlate")
                                .setContentDescription(tip.realmGet$text() + "\nFor more tips, download Start Simple with MyPlate here!")
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

                        if (imageUrl != null) {
                            object.setContentImageUrl(imageUrl);
                        }

                        return object;
                    })
                    .subscribe(deepLinkSubject);

            shareSubject
                    .withLatestFrom(goalSubject, pageSubject, (b, goal, page) -> {
                        // Filters out tips with deletedAt set, so page indexes count only the tips
                        // that remain.
                        final RealmList<Tip> allTips = goal.realmGet$tips();
                        final List<Tip> tips = new ArrayList<>();
                        for (Tip tip : allTips) {
                            // If tip was not deleted, add to list
                            if (tip.realmGet$deletedAt() == null) {
                                tips.add(tip);
                            }
                        }
                        // page must be below the number of non-deleted tips. Example: tips [t0
                        // deleted, t1, t2] with page 0 selects t1.
                        Tip tip = tips.get(page);

                        final Bundle bundle = new Bundle();
                        bundle.putString("goal", goal.realmGet$id());
                        bundle.putString("goal_name", goal.realmGet$name());
                        bundle.putString("food_group", goal.realmGet$foodGroupType());
                        bundle.putString("tip", tip.realmGet$id());
                        bundle.putString("tip_text", tip.realmGet$text());
                        application().tracking().log("click_tip_share", bundle);

                        String imageUrl = null;
                        if (tip.realmGet$imageUrl() != null) { imageUrl = tip.realmGet$imageUrl(); }
                        // The goal's tipImageUrl overrides the tip's own image when both are set.
                        // Example: tip "a" and goal "b" gives "b"; tip "a" and goal null gives
                        // "a".
                        if (goal.realmGet$tipImageUrl() != null) { imageUrl = goal.realmGet$tipImageUrl(); }

                        final BranchUniversalObject object = new BranchUniversalObject()
                                .setCanonicalIdentifier("tip/" + tip.realmGet$id() + "/" + UUID.randomUUID().toString())
                                .setTitle("Start Simple with MyPlate")
                                .setContentDescription(tip.realmGet$text() + "\nFor more tips, download Start Simple with MyPlate here!")
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

                        if (imageUrl != null) {
                            object.setContentImageUrl(imageUrl);
                        }

                        return object;
                    })
                    .subscribe(deepLinkSubject);

            // goalSubject is a BehaviorSubject, so the PageData and scroll pipelines subscribed
            // below still receive this goal.
            goalSubject.onNext(store().goal(goalId));

            // totalPages is the size of the goal's full tip list, including any tip that has
            // deletedAt set.
            Observable.combineLatest(pageSubject, goalSubject, (page, goal) -> {
                return new PageData(page, goal.realmGet$tips().size());
            })
                    .subscribe(this.pageDataSubject);

            // distinctUntilChanged logs a swipe only when the page actually changes, so repeated
            // reports of the same page log once. Tips are indexed among the non-deleted ones, as
            // in share().
            addDisposable(pageScrolledSubject.distinctUntilChanged()
                    .withLatestFrom(goalSubject, Pair::new)
                    .subscribe(pair -> {
                        final int page = pair.first;
                        final Goal goal = pair.second;
                        final RealmList<Tip> allTips = goal.realmGet$tips();
                        final List<Tip> tips = new ArrayList<>();
                        for (Tip tip : allTips) {
                            // If tip was not deleted, add to list
                            if (tip.realmGet$deletedAt() == null) {
                                tips.add(tip);
                            }
                        }
                        final Tip tip = tips.get(page);
                        final Bundle bundle = new Bundle();
                        bundle.putString("tip", tip.realmGet$id());
                        bundle.putString("tip_text", tip.realmGet$text());
                        bundle.putString("goal", goal.realmGet$id());
                        bundle.putString("goal_name", goal.realmGet$name());
                        bundle.putString("food_group", goal.realmGet$foodGroupType());
                        application.tracking().log("swipe_tip", bundle);
                    }));

            // Every reported page, including repeats, updates the page used by share() and
            // PageData.
            pageScrolledSubject.subscribe(pageSubject);

            application.repository().output
                    .showFavoriteConfirmation()
                    .subscribe(showConfirmationSubject);

            clickRecipeSubject
                    .withLatestFrom(goalSubject, (b, goal) -> {
                        // The recipe URL comes from the goal's food group type, not from any
                        // single tip.
                        final FoodGroup foodGroup = new FoodGroup(goal.realmGet$foodGroupType());
                        final Bundle bundle = new Bundle();
                        bundle.putString("goal", goal.realmGet$id());
                        bundle.putString("goal_name", goal.realmGet$name());
                        bundle.putString("food_group", goal.realmGet$foodGroupType());
                        application().tracking().log("click_tip_recipe_link", bundle);

                        return foodGroup.recipeUrl();
                    })
                    .subscribe(startRecipeActivitySubject);

            // withLatestFrom reads isActiveSubject, which starts false, so badges earned before
            // onResume or after onPause are dropped rather than queued.
            addDisposable(application.repository().output.didEarnBadge()
                    .withLatestFrom(isActiveSubject, Pair::new)
                    .filter(pair -> {
                        Timber.d("did earn badge, isActive=%s", pair.second);
                        return pair.second;
                    })
                    .map(pair -> pair.first)
                    .subscribe(badge -> startEarnBadgeActivitySubject.onNext(badge)));

            // Both lifecycle subjects feed the same BehaviorSubject, so it holds whichever of
            // resume or pause came last.
            onResumeSubject.subscribe(isActiveSubject);
            onPauseSubject.subscribe(isActiveSubject);
        }

        /**
         * Pairs the current page index with the tip count of the goal for the pager view.
         */
        public static class PageData {
            public final int page, totalPages;

            PageData(int page, int totalPages) {
                this.page = page;
                this.totalPages = totalPages;
            }
        }
    }
}
