// In-memory stand-in for Realm Java, written for this project. The stand-in keeps model objects as
// they are instead of generating proxies, so no model is ever a RealmObjectProxy.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
