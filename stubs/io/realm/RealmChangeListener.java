// In-memory stand-in for Realm Java, written for this project: told after a commit that changed what it observes.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
