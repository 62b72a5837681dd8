// In-memory stand-in for Realm Java, written for this project: the base class of the models. A model
// object is managed once its Realm stores it (createObject, copyToRealm, or linked from a managed
// object); deleting it makes it invalid.
package io.realm;

import java.util.Collections;

public abstract class RealmObject implements RealmModel {
    transient Realm realm;
    transient boolean deleted;

    public final boolean isValid() {
        return !deleted;
    }

    public final boolean isManaged() {
        return realm != null;
    }

    public final Realm getRealm() {
        return realm;
    }

    public final void deleteFromRealm() {
        // An object that is already deleted is skipped silently here, where Realm throws
        // IllegalStateException for an invalid object.
        Realm.managed(realm).delete(Collections.singletonList(this));
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        Realm.managed(realm).addListener(this, listener);
    }

    public final <E extends RealmModel> void addChangeListener(RealmObjectChangeListener<E> listener) {
        Realm.managed(realm).addListener(this, listener);
    }

    public final <E extends RealmModel> void removeChangeListener(RealmChangeListener<E> listener) {
        Realm.managed(realm).removeListener(this, listener);
    }

    public final <E extends RealmModel> void removeChangeListener(RealmObjectChangeListener<E> listener) {
        Realm.managed(realm).removeListener(this, listener);
    }

    public final void removeAllChangeListeners() {
        Realm.managed(realm).removeListener(this, null);
    }
}
