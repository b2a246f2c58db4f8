/*
 * Stand-in for Realm's DynamicRealm: a file seen through its schema, as a migration sees it.
 */
package io.realm;

import java.io.Closeable;

public class DynamicRealm implements Closeable {
    private final RealmFile file;

    DynamicRealm(RealmFile file) {
        this.file = file;
    }

    /** Opens the configuration's file as it is, with no migration. */
    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        return new DynamicRealm(RealmFile.open(configuration, false));
    }

    public RealmSchema getSchema() {
        return file.schema;
    }

    public long getVersion() {
        return file.version;
    }

    @Override
    public void close() {
    }
}
