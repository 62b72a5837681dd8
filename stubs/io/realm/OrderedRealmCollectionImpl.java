// In-memory stand-in for Realm Java, written for this project: what RealmList and RealmResults share.
// C is the collection's own type, the one its listeners are given.
package io.realm;

import io.reactivex.Observable;
import io.realm.rx.CollectionChange;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

abstract class OrderedRealmCollectionImpl<E, C extends OrderedRealmCollectionImpl<E, C>> extends AbstractList<E>
        implements OrderedRealmCollection<E> {

    abstract Realm realm();

    public boolean isLoaded() {
        return true;
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm(), () -> new ArrayList<>(this));
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(where(), fieldName, sortOrder);
    }

    public E first() {
        return get(0);
    }

    public boolean deleteAllFromRealm() {
        List<E> all = new ArrayList<>(this);
        if (realm() != null) {
            realm().delete(all);
        }
        return !all.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<C> listener) {
        Realm.managed(realm()).addListener(this, listener);
    }

    public void removeChangeListener(RealmChangeListener<C> listener) {
        Realm.managed(realm()).removeListener(this, listener);
    }

    /** Emits the collection at once, then after every commit that changed it. */
    @SuppressWarnings("unchecked")
    public Observable<CollectionChange<C>> asChangesetObservable() {
        return Observable.create(emitter -> {
            RealmChangeListener<C> listener = collection -> emitter.onNext(new CollectionChange<>(collection));
            emitter.onNext(new CollectionChange<>((C) this));
            addChangeListener(listener);
            emitter.setCancellable(() -> removeChangeListener(listener));
        });
    }
}
