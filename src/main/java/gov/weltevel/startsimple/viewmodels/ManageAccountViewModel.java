/*
 * Deletes the signed-in account on request and then signs the user out locally. A delete request
 * is paired with the most recently loaded, valid user. The server delete runs, and on success the
 * local user data, stored user id, tokens and auth state are cleared on the main thread before the
 * signed-out output fires.
 */
package gov.weltevel.startsimple.viewmodels;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.libs.AuthStateManager;
import gov.weltevel.startsimple.models.User;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;
import io.realm.internal.ManageableObject;

import net.openid.appauth.AuthState;

import timber.log.Timber;

public interface ManageAccountViewModel {

  interface Input {
    void deleteAccount();
  }

  interface Output{
    Observable<Boolean> signedOut();
  }

  final class ViewModel extends SSViewModel implements Input, Output {
    public final Input input = this;
    public final Output output = this;

    private final PublishSubject<Boolean> deleteAccountSubject = PublishSubject.create();
    private final PublishSubject<Boolean> signedOutSubject = PublishSubject.create();

    public ViewModel(SSApplication application) {
      super(application);

      // Only a non-null id whose user record is loaded and still valid passes, so a delete request
      // made before any such user arrives is dropped by withLatestFrom below.
      Observable<User> user = application().repository().output.userId()
          .filter(data -> data.userId != null)
          .flatMap(data -> store().user(data.userId).filter(loaded -> loaded.isLoaded()).toObservable())
          .filter(ManageableObject::isValid);

      Observable<User> deletedUser = deleteAccountSubject.withLatestFrom(user, (a,b) -> {
        Timber.d("about to delete user: %s", b.realmGet$id());
        return b;
      });

      addDisposable(deletedUser
        .flatMapSingle(userToDelete -> {
          // toSingleDefault turns the completion of the delete call into the user object, so the
          // next stage knows whose local data to remove.
          return application.apiClient().deleteUser()
            .toSingleDefault(userToDelete)
            .onErrorResumeNext(new ErrorHandlerFunction<>());
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(userToDelete -> {
          store().deleteUserData(userToDelete.realmGet$id());
          application.repository().input.userId(null);
          application.preferences().setAccessToken(null);
          application.preferences().setTokenExpiresAt(null);
          application.preferences().setRefreshToken(null);
          application.notifications().scheduleNotifications();

          // Replacing the managed auth state with a fresh AuthState drops the stored session
          // alongside the cleared preference tokens.
          AuthStateManager authStateManager = AuthStateManager.getInstance(application);
          authStateManager.replace(new AuthState());

          // Emitted last, after all local state has been reset, so observers react to a fully
          // signed-out app.
          signedOutSubject.onNext(true);
        }));
    }

    @Override
    public void deleteAccount() {
      deleteAccountSubject.onNext(true);
    }

    @Override
    public Observable<Boolean> signedOut() {
      return signedOutSubject;
    }
  }
}
