// In-memory stand-in for Realm Java, written for this project: keeps the fields of one class schema
// (name to type; a list field as a one-element list of its element type) and which are required.
package io.realm;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RealmObjectSchema {
    private final Map<String, Object> fields = new LinkedHashMap<>();
    private final Set<String> required = new HashSet<>();

    RealmObjectSchema() {
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        // A field name already taken is overwritten here, where Realm throws
        // IllegalArgumentException.
        fields.put(fieldName, fieldType);
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        fields.put(fieldName, objectSchema);
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        fields.put(fieldName, Collections.singletonList(objectSchema));
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType) {
        fields.put(fieldName, Collections.singletonList(primitiveType));
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        fields.remove(fieldName);
        required.remove(fieldName);
        return this;
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        return setRequired(fieldName, !nullable);
    }

    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        if (required) {
            this.required.add(fieldName);
        } else {
            this.required.remove(fieldName);
        }
        return this;
    }
}
