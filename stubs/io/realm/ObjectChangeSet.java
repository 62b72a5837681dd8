// In-memory stand-in for Realm Java, written for this project: what a RealmObjectChangeListener is told.
package io.realm;

public interface ObjectChangeSet {
    boolean isDeleted();
}
