/*
 * Stand-in for Realm's RealmQuery: conditions on fields (a dotted name follows links, e.g.
 * "goal.foodGroupType"), joined with and, evaluated over the objects of one class.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final RealmFile file;
    private final Class<E> type;
    private Predicate<E> filter = row -> true;
    private Comparator<E> order;

    RealmQuery(RealmFile file, Class<E> type) {
        this.file = file;
        this.type = type;
    }

    private RealmQuery<E> and(String fieldName, Predicate<Object> condition) {
        Predicate<E> previous = filter;
        filter = row -> previous.test(row) && condition.test(value(row, fieldName));
        return this;
    }

    /** The value at a dotted field path; null when a link on the way is null. */
    private static Object value(Object row, String fieldName) {
        Object value = row;
        for (String name : fieldName.split("\\.")) {
            if (value == null) return null;
            Field field = null;
            for (Field candidate : Realm.persistedFields(value.getClass())) {
                if (candidate.getName().equals(name)) field = candidate;
            }
            if (field == null) {
                throw new IllegalArgumentException("Invalid field name: " + fieldName);
            }
            try {
                value = field.get(value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return value;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return and(fieldName, found -> value == null ? found == null : value.equals(found));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return and(fieldName, found -> value.equals(found));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return and(fieldName, found -> Arrays.asList(values).contains(found));
    }

    public RealmQuery<E> isNull(String fieldName) {
        return and(fieldName, found -> found == null);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return and(fieldName, found -> found != null);
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return and(fieldName, found -> found != null && ((Date) found).after(value));
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) {
        return and(fieldName, found -> found != null && !((Date) found).after(value));
    }

    /** Nulls sort first, as Realm sorts them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Comparator<E> comparator = Comparator.comparing(row -> (Comparable) value(row, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        order = sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator;
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(file, type, filter, order);
    }

    /** Realm runs these off the calling thread; here the answer is ready at once. */
    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    /** Null when nothing matches. */
    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Never null: when nothing matches, an object that is loaded but not valid, as Realm gives.
     */
    public E findFirstAsync() {
        E found = findFirst();
        if (found == null) {
            found = Realm.newInstance(type);
            found.realmFile = file;
            found.removed = true;
        }
        return found;
    }
}
