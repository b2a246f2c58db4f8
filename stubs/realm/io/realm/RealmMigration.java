/*
 * Stand-in for Realm's RealmMigration: upgrades a file's schema from an older version.
 */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
