// In-memory stand-in for Realm Java, written for this project: one emission of asChangesetObservable().
package io.realm.rx;

import io.realm.OrderedRealmCollection;

public class CollectionChange<E extends OrderedRealmCollection> {
    private final E collection;

    public CollectionChange(E collection) {
        this.collection = collection;
    }

    public E getCollection() {
        return collection;
    }
}
