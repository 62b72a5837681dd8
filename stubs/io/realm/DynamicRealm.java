// In-memory stand-in for Realm Java, written for this project: the realm a RealmMigration is given.
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}
