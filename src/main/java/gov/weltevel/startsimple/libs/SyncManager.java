/*
 * Runs data sync as a chain of RxJava subjects, with each stage feeding the next. A sync() call is
 * dropped while isSyncing is true. Otherwise, for a stored user with a sub value, the run does
 * paged static sync, then paged pull sync, then pushes locally changed records in chunks, then
 * marks the user synced. For a user without a sub, a static request instead fetches one content
 * bundle and stores it. Every stage writes through one shared Store on the main thread, and each
 * run that starts ends on syncComplete or syncError, both of which reset isSyncing to false.
 */
package gov.weltevel.startsimple.libs;

import android.util.Pair;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.libs.util.ListUtil;
import gov.weltevel.startsimple.models.Setting;
import gov.weltevel.startsimple.models.User;
import gov.weltevel.startsimple.services.requests.SyncPullRequest;
import gov.weltevel.startsimple.services.requests.SyncPushRequest;
import gov.weltevel.startsimple.services.responses.ContentResponse;
import gov.weltevel.startsimple.services.responses.SyncPullResponse;
import gov.weltevel.startsimple.services.responses.SyncPushResponse;
import gov.weltevel.startsimple.services.responses.SyncStaticResponse;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class SyncManager {
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Raw requests from sync(). Only requests that arrive while isSyncing is false go on to the
     * stages.
     */
    private final PublishSubject<SyncRequest> syncSubject = PublishSubject.create();
    /**
     * Emits the request id carried through the stages, so subscribers can tell which run finished.
     * syncErrorSubject below does the same for failed runs.
     */
    private final PublishSubject<String> syncCompleteSubject = PublishSubject.create();
    private final PublishSubject<String> syncErrorSubject = PublishSubject.create();
    /**
     * Starts with false so that withLatestFrom has a value for the very first sync(). Without a
     * default, requests would be dropped until the flag first emitted.
     */
    private final BehaviorSubject<Boolean> isSyncingSubject = BehaviorSubject.createDefault(false);
    /**
     * One Store shared by every stage. onDestroy closes it.
     */
    private final Store store = new Store();

    /**
     * from becomes the id later emitted on syncComplete or syncError. isStatic matters only for a
     * user without a sub: for such a user, false makes the request do nothing.
     */
    public void sync(String from, boolean isStatic) {
        Timber.d("perform sync: %s", from);
        syncSubject.onNext(new SyncRequest(from, isStatic));
    }

    public Observable<Boolean> isSyncing() {
        return isSyncingSubject;
    }

    public Observable<String> syncComplete() {
        return syncCompleteSubject;
    }

    public Observable<String> syncError() {
        return syncErrorSubject;
    }

    public SyncManager(SSApplication application) {
        final PublishSubject<SyncPullRequest> staticRequestSubject = PublishSubject.create();
        final PublishSubject<SyncStaticResponse> staticCompleteSubject = PublishSubject.create();
        final PublishSubject<SyncPullRequest> pullRequestSubject = PublishSubject.create();
        final PublishSubject<SyncPullResponse> pullCompleteSubject = PublishSubject.create();
        final PublishSubject<SyncPushRequests> pushRequestsSubject = PublishSubject.create();
        final PublishSubject<SyncRequest> filteredSyncSubject = PublishSubject.create();

        // Pairs each request with the current syncing flag and drops it if a run is already going.
        // A dropped request is not queued for later.
        addDisposable(syncSubject.withLatestFrom(isSyncingSubject, Pair::new)
                .filter(pair -> !pair.second)
                .map(pair -> pair.first)
                .subscribe(filteredSyncSubject::onNext));

        addDisposable(filteredSyncSubject.observeOn(AndroidSchedulers.mainThread())
                .map(sync -> {
                    String userId = application.preferences().userId();
                    User user = store.userSync(userId);

                    return new Pair<>(sync, user);
                })
                .filter(pair -> pair.second != null && pair.second.isValid())
                .filter(pair -> pair.second.realmGet$sub() != null)
                .map(pair -> {
                    String from = pair.first.id;
                    int page = 0;

                    User user = store.realm.copyFromRealm(pair.second);

                    // A null lastSyncedAt is sent as a null updatedAt, which this log treats as a
                    // full sync.
                    if (user.realmGet$lastSyncedAt() == null) Timber.w("REQUESTING FULL SYNC!!!");

                    // trimGroups is true when fewer than 5 badge groups are stored. For example, 3
                    // stored groups gives true and 5 gives false.
                    boolean trimGroups = store.badgeGroups().size() < 5;

                    return new SyncPullRequest(from, user.realmGet$lastSyncedAt(), page, trimGroups);
                })
                .subscribe(request -> {
                    Timber.d("sync static with lastSyncedAt=%s", request.updatedAt);

                    // isSyncing turns true only here, after the hop to the main thread.
                    isSyncingSubject.onNext(true);
                    staticRequestSubject.onNext(request);
                }));

        addDisposable(filteredSyncSubject.observeOn(AndroidSchedulers.mainThread())
                .map(sync -> {
                    String userId = application.preferences().userId();
                    User user = store.userSync(userId);

                    return new Pair<>(sync, user);
                })
                .filter(pair -> pair.second != null && pair.second.isValid())
                .filter(pair -> pair.second.realmGet$sub() == null && pair.first.isStatic)
                .flatMapSingle(pair -> {
                    isSyncingSubject.onNext(true);

                    // On failure the error handler reports the id and the inner Single never
                    // emits, so nothing below runs for that request.
                    return application.apiClient().content()
                            .onErrorResumeNext(new ErrorHandlerFunction<>(syncErrorSubject, pair.first.id))
                            .map(response -> new Pair<>(response, pair.first));
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(pair -> {
                    ContentResponse response = pair.first;
                    String sync = pair.second.id;
                    // Stores badge groups, badges, challenges, goals and then settings. Completion
                    // is emitted only after all of them are written.
                    store.addBadgeGroups(response.badgeGroups);
                    store.addBadges(response.badges);
                    store.addChallenges(response.challenges);
                    store.addGoals(response.goals);

                    List<Setting> settings = new ArrayList<>();

                    // Each settings map entry becomes one Setting holding its key and value.
                    for (Map.Entry<String, String> set : response.settings.entrySet()) {
                        settings.add(new Setting(set.getKey(), set.getValue()));
                    }

                    store.addSettings(settings);
                    syncCompleteSubject.onNext(sync);
                }));

        // Paged loop. Each response is stored, and a positive nextPage feeds a request for that
        // page back into this same subject. A nextPage of 0 or below ends static sync and starts
        // pull. For example, nextPage 2 requests page 2 with the response's id and updatedAt.
        addDisposable(staticRequestSubject.flatMapSingle(request -> application.apiClient()
                .syncStatic(request)
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(new ErrorHandlerFunction<>(syncErrorSubject, request.id)))
                .subscribe(response -> {
                    store.syncStatic(response);

                    if (response.nextPage > 0) {
                        // Recomputed for each page, because the page just stored may have added
                        // badge groups.
                        boolean trimGroups = store.badgeGroups().size() < 5;
                        SyncPullRequest request = new SyncPullRequest(
                                response.id, response.updatedAt, response.nextPage, trimGroups);
                        Timber.d("sync static with updatedAt=%s timestamp=%s", response.updatedAt, response.timestamp);
                        staticRequestSubject.onNext(request);
                    } else {
                        Timber.d("sync pull with updatedAt=%s timestamp=%s", response.updatedAt, response.timestamp);
                        staticCompleteSubject.onNext(response);
                    }
                }));

        // Pull always starts at page 0 with trimGroups false, reusing the id and updatedAt from
        // the last static page.
        staticCompleteSubject.map(response -> {
            Timber.d("sync pull with updatedAt=%s timestamp=%s", response.updatedAt, response.timestamp);

            return new SyncPullRequest(response.id, response.updatedAt, 0, false);
        }).subscribe(pullRequestSubject);

        // Pages the same way as static sync. The final page passes its response on to build the
        // push requests.
        addDisposable(pullRequestSubject.flatMapSingle(request -> application.apiClient()
                .syncPull(request)
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorResumeNext(new ErrorHandlerFunction<>(syncErrorSubject, request.id)))
                .subscribe(response -> {
                    store.syncPull(response);

                    if (response.nextPage > 0) {
                        SyncPullRequest request = new SyncPullRequest(
                                response.id, response.updatedAt, response.nextPage, false);
                        Timber.d("sync pull with updatedAt=%s timestamp=%s", response.updatedAt, response.timestamp);
                        pullRequestSubject.onNext(request);
                    } else {
                        Timber.d("sync push with updatedAt=%s timestamp=%s", response.updatedAt, response.timestamp);
                        pullCompleteSubject.onNext(response);
                    }
                }));

        // Gathers the user's unsynced selections, completions, earnings, progressions, reminders
        // and favorites as detached copies. The user is looked up by the id in the pull response,
        // not by the stored preference id.
        pullCompleteSubject.map(response -> {
            String userId = response.user.realmGet$id();
            User user = store.userSync(userId);
            List selections = store.realm.copyFromRealm(store.selectionsToSync(user.realmGet$id()));
            List completions = store.realm.copyFromRealm(store.completionsToSync(user.realmGet$id()));
            List earnings = store.realm.copyFromRealm(store.earningsToSync(user.realmGet$id()));
            List progressions = store.realm.copyFromRealm(store.progressionsToSync(user.realmGet$id()));
            List activities = store.realm.copyFromRealm(store.remindersToSync(user.realmGet$id()));
            List favorites = store.realm.copyFromRealm(store.favoritesToSync(user.realmGet$id()));

            // Chunk i of every list goes into request i. For example, 45 completions and nothing
            // else give chunks of 20, 20 and 5, so three requests are built.
            int chunkSize = 20;

            List selectionChunks = ListUtil.chunk(selections, chunkSize);
            List completionChunks = ListUtil.chunk(completions, chunkSize);
            List earningChunks = ListUtil.chunk(earnings, chunkSize);
            List progressionChunks = ListUtil.chunk(progressions, chunkSize);
            List activityChunks = ListUtil.chunk(activities, chunkSize);
            List favoriteChunks = ListUtil.chunk(favorites, chunkSize);

            boolean shouldSynchronize = true;
            boolean haveSynced = false;
            List<SyncPushRequest> requests = new ArrayList<>();

            // Build one push request per chunk index; always send at least one request
            while (shouldSynchronize) {
                SyncPushRequest request = new SyncPushRequest(response.id, response.updatedAt, user);
                int index = requests.size();

                // Only the selections check can reset shouldSynchronize to false. Each later list
                // can only set it back to true, so the loop goes on while any list still has a
                // chunk at this index.
                if (selectionChunks.size() > index) {
                    request.selections = (List) selectionChunks.get(index);
                    shouldSynchronize = true;
                } else {
                    shouldSynchronize = false;
                }

                if (completionChunks.size() > index) {
                    request.completions = (List) completionChunks.get(index);
                    shouldSynchronize = true;
                }

                if (earningChunks.size() > index) {
                    request.earnings = (List) earningChunks.get(index);
                    shouldSynchronize = true;
                }

                if (progressionChunks.size() > index) {
                    request.progressions = (List) progressionChunks.get(index);
                    shouldSynchronize = true;
                }

                if (activityChunks.size() > index) {
                    request.activities = (List) activityChunks.get(index);
                    shouldSynchronize = true;
                }

                if (favoriteChunks.size() > index) {
                    request.favorites = (List) favoriteChunks.get(index);
                    shouldSynchronize = true;
                }

                // With all lists empty, the first pass still adds one request holding only the
                // user, because haveSynced is false. The loop then ends.
                if (shouldSynchronize || !haveSynced) requests.add(request);

                haveSynced = true;
            }

            // Carries the final pull response's timestamp forward, so finishSync can record it
            // once the pushes are done.
            return new SyncPushRequests(response.id, userId, response.updatedAt, requests, response.timestamp);
        }).subscribe(pushRequestsSubject);

        // Sends one request at a time. The head request goes out, and after its response is stored
        // it is removed and the shortened list is emitted again. So each push starts only after
        // the previous one succeeds.
        addDisposable(pushRequestsSubject.filter(values -> values.requests.size() > 0)
                .flatMapSingle(values -> {
                    SyncPushRequest request = values.requests.get(0);

                    return application.apiClient()
                            .syncPush(request)
                            .observeOn(AndroidSchedulers.mainThread())
                            .onErrorResumeNext(new ErrorHandlerFunction<>(syncErrorSubject, request.id))
                            .map(response -> new Pair<>(values, response));
                })
                .subscribe(pair -> {
                    SyncPushRequests values = pair.first;
                    SyncPushResponse response = pair.second;

                    store.syncPush(response);

                    List<SyncPushRequest> requests = values.requests;
                    // Removes the request from the same list object that was passed in, so the
                    // earlier SyncPushRequests sees the change too.
                    requests.remove(0);

                    Timber.d("sync push with updatedAt=%s timestamp=%s", values.updatedAt, values.timestamp);

                    pushRequestsSubject.onNext(new SyncPushRequests(values.id, values.userId, values.updatedAt, requests, values.timestamp));
                }));

        // An empty list is reached only after the last push, because the build step always makes
        // at least one request. It finishes the run.
        addDisposable(pushRequestsSubject.filter(values -> values.requests.size() == 0)
                .subscribe(values -> {
                    Timber.d("sync finish with updatedAt=%s timestamp=%s", values.updatedAt, values.timestamp);

                    // Records the sync for the user with the pull response's timestamp.
                    store.finishSync(values.userId, values.timestamp);
                    syncCompleteSubject.onNext(values.id);
                }));

        addDisposable(syncCompleteSubject.subscribe(sync -> {
            Timber.d("sync complete");
            // Every completed run, whether a content fetch or a full push, clears the flag here.
            isSyncingSubject.onNext(false);
        }));

        addDisposable(syncErrorSubject.subscribe(sync -> {
            // A failed stage also clears the flag, so the next sync() call is accepted.
            isSyncingSubject.onNext(false);
        }));
    }

    public void onDestroy() {
        store.close();
    }

    private void addDisposable(Disposable disposable) {
        compositeDisposable.add(disposable);
    }

    static class SyncRequest {
        final String id;
        final boolean isStatic;

        SyncRequest(String id, boolean isStatic) {
            this.id = id;
            this.isStatic = isStatic;
        }
    }

    /**
     * Remaining push requests for one run. The push stage mutates requests in place.
     */
    static class SyncPushRequests {
        final String id;
        final String userId;
        final Date updatedAt;
        final List<SyncPushRequest> requests;
        final Date timestamp;

        SyncPushRequests(String id, String userId, Date updatedAt, List<SyncPushRequest> requests, Date timestamp) {
            this.id = id;
            this.userId = userId;
            this.updatedAt = updatedAt;
            this.requests = requests;
            this.timestamp = timestamp;
        }
    }

    /**
     * Turns a failed API call into an id emitted on the given subject, instead of an error that
     * would reach the stage's subscriber.
     */
    static class ErrorHandlerFunction<T> implements Function<Throwable, SingleSource<? extends T>> {
        private final PublishSubject<String> subject;
        private final String id;

        ErrorHandlerFunction(PublishSubject<String> subject, String id) {
            this.subject = subject;
            this.id = id;
        }

        @Override
        public SingleSource<? extends T> apply(Throwable throwable) {
            Timber.e(throwable.getLocalizedMessage());

            subject.onNext(id);

            return Single.never();
        }
    }
}
