// In-memory stand-in for Realm Java, written for this project: the common type of RealmList and RealmResults.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
