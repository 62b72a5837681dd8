// In-memory stand-in for Realm Java, written for this project: the live result of a RealmQuery, run
// again on every access; an iterator walks a snapshot taken when it starts.
package io.realm;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E> extends OrderedRealmCollectionImpl<E, RealmResults<E>> {
    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort sortOrder;

    RealmResults(RealmQuery<E> query, String sortField, Sort sortOrder) {
        this.query = query;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    @Override
    Realm realm() {
        return query.realm;
    }

    /** Nulls come first in ascending order, as in Realm. */
    @SuppressWarnings("unchecked")
    private List<E> rows() {
        List<E> rows = query.run();
        if (sortField != null) {
            Comparator<E> order = Comparator.comparing(row -> RealmQuery.firstValue(row, sortField),
                    Comparator.nullsFirst((a, b) -> ((Comparable<Object>) a).compareTo(b)));
            rows.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }
}
