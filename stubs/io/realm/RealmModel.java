// In-memory stand-in for Realm Java, written for this project: the marker interface of model classes.
package io.realm;

public interface RealmModel {
}
