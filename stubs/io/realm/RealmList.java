// In-memory stand-in for Realm Java, written for this project: a list field of a model. Unmanaged it
// is a plain list; once its owner is managed, objects added to it are copied into the realm first.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmList<E> extends OrderedRealmCollectionImpl<E, RealmList<E>> {
    final List<E> items = new ArrayList<>();
    transient Realm realm;

    @Override
    Realm realm() {
        return realm;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int location, E object) {
        return items.set(location, copyIn(object));
    }

    @Override
    public void add(int location, E object) {
        modCount++;
        items.add(location, copyIn(object));
    }

    @Override
    public E remove(int location) {
        modCount++;
        return items.remove(location);
    }

    /** Deletes the objects of the list from the realm; a list of values is just emptied. */
    @Override
    public boolean deleteAllFromRealm() {
        // An unmanaged list is just emptied here, where Realm throws
        // UnsupportedOperationException.
        boolean deleted = super.deleteAllFromRealm();
        clear();
        return deleted;
    }

    @SuppressWarnings("unchecked")
    private E copyIn(E object) {
        return realm != null && object instanceof RealmModel ? (E) realm.copyToRealm((RealmModel) object) : object;
    }
}
