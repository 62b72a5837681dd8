// In-memory stand-in for Realm Java, written for this project: the sort order of RealmResults.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
