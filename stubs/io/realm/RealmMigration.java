// In-memory stand-in for Realm Java, written for this project. A store held in memory starts empty at
// the current schema, so no migration ever runs.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
