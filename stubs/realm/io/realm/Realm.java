/*
 * Stand-in for Realm (io.realm:realm-android-library), whose AAR carries only Android-device
 * native libraries and cannot load on the JVM. An in-memory object store: objects are kept per
 * class in a RealmFile, primary keys upsert, copies are detached, transactions hold the file's
 * write lock and tell live results and objects of the change when they commit.
 */
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Objects are not copied into storage: they are adopted by reflection over their stored fields,
 * the write lock is reentrant and held per thread, and a cancelled transaction keeps its changes,
 * unlike Realm, which rolls them back.
 */
public class Realm implements Closeable {
    private static File directory;
    private static RealmConfiguration defaultConfiguration;
    private static final Map<Class<?>, List<Field>> fieldsByClass = new ConcurrentHashMap<>();

    final RealmFile file;

    private Realm(RealmFile file) {
        this.file = file;
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    public static synchronized void init(Context context) {
        directory = context.getFilesDir();
    }

    static synchronized File directory() {
        if (directory == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return directory;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        // A missing default configuration throws here even after init, whereas Realm.init sets a
        // default configuration of its own.
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm(RealmFile.open(configuration, true));
    }

    @Override
    public void close() {
        if (isInTransaction()) {
            cancelTransaction();
        }
    }

    /* TRANSACTIONS */

    public void beginTransaction() {
        // The lock is reentrant, so a second begin on the same thread succeeds and then needs a
        // second commit to release it, unlike Realm, which throws IllegalStateException when a
        // write transaction is already open.
        file.writeLock.lock();
    }

    public void commitTransaction() {
        file.changes++;
        // A commit outside a transaction fails here in unlock with IllegalMonitorStateException,
        // where Realm throws IllegalStateException.
        file.writeLock.unlock();
        file.notifyListeners();
    }

    /** Changes already made to objects stay: the stand-in keeps no undo log. */
    public void cancelTransaction() {
        file.writeLock.unlock();
    }

    public boolean isInTransaction() {
        return file.writeLock.isHeldByCurrentThread();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException e) {
            cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    /** Runs the transaction at once, on the calling thread, then calls back. */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
                                        Transaction.OnError onError) {
        try {
            executeTransaction(transaction);
        } catch (RuntimeException e) {
            onError.onError(e);
            return;
        }
        onSuccess.onSuccess();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(file, type);
    }

    /* COPIES */

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        // A class with no @PrimaryKey is added here as a new row on each call, whereas Realm
        // rejects it with IllegalArgumentException.
        checkInTransaction();
        return manage(object, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        checkInTransaction();
        Map<Object, Object> done = new IdentityHashMap<>();
        List<E> managed = new ArrayList<>();
        for (E object : objects) {
            managed.add(manage(object, done));
        }
        return managed;
    }

    /** A detached copy, links and lists included, that no later change reaches. */
    public <E extends RealmObject> E copyFromRealm(E object) {
        return detach(object, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        Map<Object, Object> done = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(detach(object, done));
        }
        return copies;
    }

    private void checkInTransaction() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E manage(E object, Map<Object, Object> done) {
        if (object.realmFile == file && object.isValid()) {
            return object;
        }
        if (done.containsKey(object)) {
            return (E) done.get(object);
        }
        Class<E> type = (Class<E>) object.getClass();
        E target = null;
        Field primaryKey = primaryKey(type);
        try {
            if (primaryKey != null) {
                Object key = primaryKey.get(object);
                for (RealmObject row : file.table(type)) {
                    if (key != null && key.equals(primaryKey.get(row))) {
                        target = (E) row;
                        break;
                    }
                }
            }
            boolean created = target == null;
            if (created) {
                target = newInstance(type);
                target.realmFile = file;
            }
            done.put(object, target);
            for (Field field : persistedFields(type)) {
                Object value = field.get(object);
                if (value instanceof RealmObject) {
                    value = manage((RealmObject) value, done);
                } else if (field.getType() == RealmList.class) {
                    // a managed list is never null, only empty
                    RealmList<Object> list = new RealmList<>();
                    if (value != null) {
                        for (Object element : (RealmList<?>) value) {
                            list.add(element instanceof RealmObject ? manage((RealmObject) element, done) : element);
                        }
                    }
                    value = list;
                }
                field.set(target, value);
            }
            if (created) {
                linkBack(target);
                file.table(type).add(target);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        file.changes++;
        return target;
    }

    @SuppressWarnings("unchecked")
    private <E> E detach(E object, Map<Object, Object> done) {
        if (done.containsKey(object)) {
            return (E) done.get(object);
        }
        // An unmanaged object passes this check and is copied, whereas Realm throws
        // IllegalArgumentException for any object it does not manage.
        if (object instanceof RealmObject && !((RealmObject) object).isValid()) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        Class<E> type = (Class<E>) object.getClass();
        E copy = newInstance(type);
        done.put(object, copy);
        try {
            for (Field field : persistedFields(type)) {
                Object value = field.get(object);
                if (value instanceof RealmObject) {
                    value = detach(value, done);
                } else if (value instanceof RealmList) {
                    RealmList<Object> list = new RealmList<>();
                    for (Object element : (RealmList<?>) value) {
                        list.add(element instanceof RealmObject ? detach(element, done) : element);
                    }
                    value = list;
                }
                field.set(copy, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return copy;
    }

    /** Fills each @LinkingObjects field with the live objects whose named field holds this one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void linkBack(RealmObject target) throws IllegalAccessException {
        for (Field field : target.getClass().getDeclaredFields()) {
            LinkingObjects linking = field.getAnnotation(LinkingObjects.class);
            if (linking == null) continue;
            Class<? extends RealmObject> source = (Class<? extends RealmObject>)
                    ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
            Field link = findField(source, linking.value());
            field.setAccessible(true);
            field.set(target, new RealmResults(file, source, row -> {
                try {
                    Object value = link.get(row);
                    return value == target
                            || (value instanceof RealmList && ((RealmList<?>) value).contains(target));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }, null));
        }
    }

    private static Field findField(Class<?> type, String name) {
        for (Field field : persistedFields(type)) {
            if (field.getName().equals(name)) return field;
        }
        throw new IllegalArgumentException("No field " + name + " in " + type.getSimpleName());
    }

    static <E> E newInstance(Class<E> type) {
        try {
            Constructor<E> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("A stored class needs a no-argument constructor: " + type, e);
        }
    }

    static Field primaryKey(Class<?> type) {
        for (Field field : persistedFields(type)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field;
        }
        return null;
    }

    /** The stored fields of a class: not static, transient, @Ignore'd or @LinkingObjects. */
    static List<Field> persistedFields(Class<?> type) {
        return fieldsByClass.computeIfAbsent(type, key -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = key; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                            || field.isAnnotationPresent(Ignore.class)
                            || field.isAnnotationPresent(LinkingObjects.class)) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            return fields;
        });
    }
}
