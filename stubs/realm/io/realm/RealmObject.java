/*
 * Stand-in for Realm's RealmObject: the base of stored classes. A managed object is the one
 * instance the in-memory file keeps; an unmanaged one belongs to no file.
 */
package io.realm;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.realm.internal.ManageableObject;

public abstract class RealmObject implements ManageableObject {
    transient RealmFile realmFile;
    transient boolean removed;

    /** An unmanaged object is always valid; a managed one until it is deleted. */
    @Override
    public boolean isValid() {
        return realmFile == null || !removed;
    }

    public boolean isLoaded() {
        return true;
    }

    public void deleteFromRealm() {
        if (realmFile == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (!realmFile.writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        realmFile.delete(this);
        removed = true;
    }

    /** Emits this object now and again after each commit to its file. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> Flowable<E> asFlowable() {
        if (realmFile == null) {
            return Flowable.just((E) this);
        }
        return Flowable.create(emitter -> {
            Runnable listener = () -> emitter.onNext((E) this);
            realmFile.addListener(listener);
            emitter.setCancellable(() -> realmFile.removeListener(listener));
            emitter.onNext((E) this);
        }, BackpressureStrategy.LATEST);
    }
}
