package nl.obdebex.android.cascade;

import io.realm.b0;
import io.realm.f0;

import java.util.Iterator;

public final class RealmCascadeKt {
    /**
     * Each element deletes its children first; the list's own entries are removed only after the
     * loop.
     */
    public static final <U extends f0 & CascadeDeletable, T extends b0<U>> void deleteAllFromRealmCascade(T realmList) {
        Iterator iterator = realmList.iterator();
        while (iterator.hasNext()) {
            f0 thisRealmObject = (f0) iterator.next();
            ((CascadeDeletable) thisRealmObject).deleteCascade();
        }
        realmList.u();
    }

    public static final <T extends f0 & CascadeDeletable> void deleteFromRealmCascade(T realmObject) {
        ((CascadeDeletable) realmObject).deleteCascade();

        // The children must go first: once the object is deleted from Realm its links can no
        // longer be read.
        realmObject.deleteFromRealm();
    }
}
