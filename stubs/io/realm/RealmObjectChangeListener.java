// In-memory stand-in for Realm Java, written for this project: told after a commit that changed or deleted its object.
package io.realm;

public interface RealmObjectChangeListener<T extends RealmModel> {
    void onChange(T t, ObjectChangeSet changeSet);
}
