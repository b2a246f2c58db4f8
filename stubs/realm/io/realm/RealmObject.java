/*
 * Stand-in for Realm's RealmObject: the base of stored classes. A managed object is the one
 * instance the in-memory file keeps; an unmanaged one belongs to no file.
 */
package io.realm;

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
}
