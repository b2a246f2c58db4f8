/*
 * Stand-in for Realm's RealmResults: the live answer to a query. It queries the file again after
 * each change; an iterator walks the rows as they were when it began.
 */
package io.realm;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Rows are found again at once, on the calling thread, whenever the file's change count has moved,
 * so isLoaded is fixed at true, whereas Realm reports false for async results until they are
 * loaded.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final RealmFile file;
    private final Class<E> type;
    private final Predicate<E> filter;
    private final Comparator<E> order;
    private List<E> rows;
    private long rowsAt = -1;

    RealmResults(RealmFile file, Class<E> type, Predicate<E> filter, Comparator<E> order) {
        this.file = file;
        this.type = type;
        this.filter = filter;
        this.order = order;
    }

    @SuppressWarnings("unchecked")
    private synchronized List<E> rows() {
        if (rowsAt != file.changes) {
            List<E> found = new ArrayList<>();
            synchronized (file) {
                for (RealmObject row : file.table(type)) {
                    if (filter == null || filter.test((E) row)) found.add((E) row);
                }
                rowsAt = file.changes;
            }
            if (order != null) found.sort(order);
            rows = found;
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    public boolean isLoaded() {
        return true;
    }

    public E first() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return get(0);
    }

    public boolean deleteAllFromRealm() {
        List<E> deleted = new ArrayList<>(rows());
        for (E row : deleted) {
            ((RealmObject) row).deleteFromRealm();
        }
        return !deleted.isEmpty();
    }

    /** Emits these results now and again after each commit to the file. */
    public Flowable<RealmResults<E>> asFlowable() {
        return Flowable.create(emitter -> {
            Runnable listener = () -> emitter.onNext(this);
            file.addListener(listener);
            emitter.setCancellable(() -> file.removeListener(listener));
            emitter.onNext(this);
        }, BackpressureStrategy.LATEST);
    }
}
