/*
 * Turns a six-character quiz code, typed or passed in, into validity and completion flags, and on
 * next records the code for the signed-in user. Keys come in through the Input methods onto
 * publish subjects, and the constructor wires them once into behaviour subjects that replay their
 * latest value to the view. The pin subject is the hub: the checksum map, the completeness
 * combiner and the next handler all read it. A code given to the constructor is pushed into it on
 * each resume, and next only takes effect once a pin has been emitted and a valid user has loaded.
 */
package gov.weltevel.startsimple.viewmodels;

import android.os.Bundle;

import gov.weltevel.startsimple.SSApplication;
import gov.weltevel.startsimple.models.User;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;
import io.realm.internal.ManageableObject;

import org.joda.time.DateTime;

public interface QuizCodeViewModel {

    interface Input {
        void onResume();
        void pin(String pin);
        void next();
    }

    interface Output {
        Observable<Boolean> isValid();
        Observable<Boolean> isComplete();
        Observable<String> success();
        Observable<String> pin();
        Observable<Boolean> isSynced();
        Observable<Boolean> hasCode();
    }

    final class ViewModel extends SSViewModel implements Input, Output {

        private final PublishSubject<Boolean> onResumeSubject = PublishSubject.create();
        private final PublishSubject<String> pinSubject = PublishSubject.create();
        private final PublishSubject<Boolean> nextSubject = PublishSubject.create();
        /**
         * Starts true so that an empty or partial entry is not shown as invalid before the sixth
         * character arrives.
         */
        private final BehaviorSubject<Boolean> isValidSubject = BehaviorSubject.createDefault(true);
        private final BehaviorSubject<Boolean> isCompleteSubject = BehaviorSubject.createDefault(false);
        private final PublishSubject<String> successSubject = PublishSubject.create();
        private final PublishSubject<String> initialPinSubject = PublishSubject.create();
        private final BehaviorSubject<Boolean> isSyncedSubject = BehaviorSubject.createDefault(false);
        /**
         * Has no default value, so hasCode emits nothing until a user record has loaded.
         */
        private final BehaviorSubject<Boolean> hasCodeSubject = BehaviorSubject.create();

        public ViewModel(final SSApplication application, String code) {
            super(application);

            // Resolves the signed-in user by skipping null ids, waiting for the stored record to
            // load and dropping records that are no longer valid; the next handler and hasCode
            // both depend on this stream.
            Observable<User> currentUser = application()
            .repository()
            .output
            .userId()
            .filter(id -> id.userId != null)
            .flatMap(id -> store().user(id.userId).filter(user -> user.isLoaded()).toObservable())
            .filter(ManageableObject::isValid);

            // Complete means valid and exactly six characters. This combiner subscribes to the pin
            // before the validity map does, so one pin can produce two values: first with the
            // previous validity, then again once isValid updates.
            Observable.combineLatest(pinSubject, isValidSubject, (pin, isValid) ->
                isValid && pin.length() == 6
            ).subscribe(isCompleteSubject);
            pinSubject.map(pin -> {
                // Pins shorter than six characters count as valid, so the field is not flagged
                // while it is still being typed.
                if (pin.length() < 6) {
                    return true;
                }

                // Subtracting 48 turns each character '0' to '9' into its digit value.
                int A = pin.charAt(0) - 48;
                int B = pin.charAt(1) - 48;
                int C = pin.charAt(2) - 48;
                int D = pin.charAt(3) - 48;
                int E = pin.charAt(4) - 48;
                int checksum = pin.charAt(5) - 48;

                // The sixth digit must equal the last digit of the sum of the first five. For
                // example, 1+2+3+4+5 is 15, so 123455 passes and 123456 fails.
                if (checksum != (A + B + C + D + E) % 10) {
                    return false;
                }

                return true;
            }).subscribe(isValidSubject);
            nextSubject
            .withLatestFrom(pinSubject, currentUser, (unit, pin, user) -> {
                Bundle bundle = new Bundle();
                bundle.putString("code", pin);
                application.tracking().log("complete_quiz", bundle);
                application().repository().input.completeQuiz(pin);
                return pin;
            }).subscribe(successSubject);
            // Any success sets isSynced to true, and nothing here sets it back to false.
            successSubject.map(pin -> true).subscribe(isSyncedSubject);

            // A code passed in takes precedence: clear any deep link code and populate the pin
            this.addDisposable(
                onResumeSubject.subscribe(aBoolean -> {
                    // A code of any other length, or no code, is ignored, and the deep link code
                    // is then left untouched.
                    if (code != null  && code.length() == 6) {
                        application.repository().setDeepLinkQuizCode(null);
                        initialPinSubject.onNext(code);
                    }
                })
            );
            // Routing the initial pin into pinSubject runs it through validation and completeness
            // just like typed input.
            initialPinSubject.subscribe(pinSubject);

            // True once the user has any stored quiz code, whether or not that code passes the
            // checksum.
            currentUser.map(user -> user.realmGet$quizCode() != null).subscribe(hasCodeSubject);

            this.addDisposable(
                onResumeSubject.subscribe(aBoolean -> {
                    // Record when the quiz levels prompt was first reached
                    if (application.preferences().quizLevelsPromptedAt() == null) {
                        // Only the first resume stores a time; later resumes find a value and
                        // leave it as it is.
                        application.preferences().quizLevelsPromptedAt(
                            new DateTime()
                        );
                    }
                })
            );
        }

        @Override
        public void onResume() {
            onResumeSubject.onNext(true);
        }

        @Override
        public void pin(String pin) {
            pinSubject.onNext(pin);
        }

        @Override
        public void next() {
            nextSubject.onNext(true);
        }

        @Override
        public Observable<Boolean> isValid() {
            return isValidSubject;
        }

        @Override
        public Observable<Boolean> isComplete() {
            return isCompleteSubject;
        }

        @Override
        public Observable<String> success() {
            return successSubject;
        }

        @Override
        public Observable<String> pin() {
            // Emits only the code passed to the constructor, not what the user types, so the view
            // can prefill its field with it.
            return initialPinSubject;
        }

        @Override
        public Observable<Boolean> isSynced() {
            return isSyncedSubject;
        }

        @Override
        public Observable<Boolean> hasCode() {
            return hasCodeSubject;
        }

        public final Input input = this;
        public final Output output = this;

    }
}
