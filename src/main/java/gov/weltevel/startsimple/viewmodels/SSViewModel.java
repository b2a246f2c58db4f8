package gov.weltevel.startsimple.viewmodels;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.libs.Store;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import timber.log.Timber;

/**
 * Base class for SSViewModels
 */

public class SSViewModel {

    /**
     * The application
     */
    private final SSApplication application;

    /**
     * Each view model opens its own store, which is closed in onDestroy.
     */
    private final Store store;

    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    public SSViewModel(final SSApplication application) {
        this.application = application;
        this.store = new Store();
    }

    /**
     * Should be called when a containing view wants to destroy the ViewModel. Disposes of any subscriptions to release any memory.
     */
    public void onDestroy() {
        // Clears only subscriptions added through addDisposable; subscriptions made directly with
        // subscribe(subject) are not tracked here.
        this.compositeDisposable.clear();
        this.store.close();
    }

    void addDisposable(Disposable disposable) {
        this.compositeDisposable.add(disposable);
    }

    /**
     * Returns the application
     * @return The application
     */
    protected SSApplication application() {
        return this.application;
    }

    protected Store store() {
        return this.store;
    }

    /**
     * Intended for onErrorResumeNext: logs the error, then swallows it.
     */
    static class ErrorHandlerFunction<T> implements Function<Throwable, SingleSource<? extends T>> {
        @Override
        public SingleSource<? extends T> apply(Throwable throwable) {
            Timber.e("ViewModel Error: %s", throwable.getLocalizedMessage());

            /*
            Return a never ending stream to stop further progress through the stream and to stop crashes
             */

            return Single.<T>never();
        }
    }
}
