/*
 * Stand-in for Realm's internal ManageableObject (Realm's AAR carries only Android-device native
 * libraries and cannot load on the JVM): what a stored object answers about itself.
 */
package io.realm.internal;

public interface ManageableObject {
    boolean isValid();
}
