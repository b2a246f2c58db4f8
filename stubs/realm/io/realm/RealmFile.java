/*
 * Part of the Realm stand-in: one in-memory "file" per path, for the life of the process. It holds
 * the objects of each class, the schema a DynamicRealm sees, the version, and the listeners that
 * live results and objects register to hear of committed changes.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

final class RealmFile {
    private static final Map<String, RealmFile> files = new HashMap<>();

    long version;
    final RealmSchema schema = new RealmSchema();
    final ReentrantLock writeLock = new ReentrantLock();
    /** Bumped on every change, so results know when to query again. */
    long changes;
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    private RealmFile(long version) {
        this.version = version;
    }

    /** Opens a file at a path; a new one starts at the given version, an older one migrates. */
    static synchronized RealmFile open(RealmConfiguration configuration, boolean migrate) {
        RealmFile file = files.get(configuration.path);
        if (file == null) {
            file = new RealmFile(configuration.schemaVersion);
            files.put(configuration.path, file);
        } else if (migrate && file.version < configuration.schemaVersion) {
            if (configuration.migration == null) {
                throw new IllegalStateException("Migration is required: the file is at version "
                        + file.version + ", the configuration at " + configuration.schemaVersion);
            }
            configuration.migration.migrate(new DynamicRealm(file), file.version, configuration.schemaVersion);
            file.version = configuration.schemaVersion;
        }
        return file;
    }

    synchronized List<RealmObject> table(Class<?> type) {
        return tables.computeIfAbsent(type, key -> new ArrayList<>());
    }

    synchronized void delete(RealmObject object) {
        List<RealmObject> table = tables.get(object.getClass());
        if (table != null) {
            table.removeIf(row -> row == object);
        }
        // links to the deleted object are cleared, as Realm does
        for (List<RealmObject> rows : tables.values()) {
            for (RealmObject row : rows) {
                for (Field field : Realm.persistedFields(row.getClass())) {
                    try {
                        Object value = field.get(row);
                        if (value == object) {
                            field.set(row, null);
                        } else if (value instanceof RealmList) {
                            ((RealmList<?>) value).removeIf(element -> element == object);
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        changes++;
    }

    synchronized void addListener(Runnable listener) {
        listeners.add(new Listener(listener, Looper.myLooper()));
    }

    synchronized void removeListener(Runnable listener) {
        listeners.removeIf(registered -> registered.runnable == listener);
    }

    /** Called after a commit: each listener hears of it on its own thread's looper, later. */
    void notifyListeners() {
        List<Listener> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        for (Listener listener : current) {
            if (listener.looper == null) {
                listener.runnable.run();
            } else {
                new Handler(listener.looper).post(() -> {
                    synchronized (RealmFile.this) {
                        if (!listeners.contains(listener)) return;
                    }
                    listener.runnable.run();
                });
            }
        }
    }

    private static final class Listener {
        final Runnable runnable;
        final Looper looper;

        Listener(Runnable runnable, Looper looper) {
            this.runnable = runnable;
            this.looper = looper;
        }
    }
}
