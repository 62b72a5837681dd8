/*
 * Represents one selectable incident cause as an id and name pair, which Gson reads under the keys
 * "id" and "name" and Realm stores. Getters and setters go through the realmGet$/realmSet$
 * accessors so a Realm proxy can back them. The Companion returns the field-name constants and the
 * class name "IncidentCause" set in the static block.
 */
package nl.obdebex.android.model.objects;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import nl.obdebex.android.cascade.CascadeDeletable;

public class IncidentCause extends RealmObject implements CascadeDeletable {

    public static final Companion Companion = new Companion(null);
    /**
     * ID is public, so it can be read directly as well as through the Companion.
     */
    public static String ID;
    private static String NAME;
    private static String _NAME;
    @SerializedName("id")
    private Integer id;
    @SerializedName("name")
    private String name;

    public static final class Companion {
        private Companion() {
        }

        public final String getID() {
            return IncidentCause.ID;
        }

        public final String getNAME() {
            return IncidentCause.NAME;
        }

        public final String get_NAME() {
            return IncidentCause._NAME;
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    static {
        String idKey = "id";
        ID = idKey;
        NAME = "name";
        String tableName = "IncidentCause";
        _NAME = tableName;
        _NAME = tableName;
        ID = idKey;
        NAME = "name";
    }

    /**
     * A cause links to no other objects, so deletion has nothing to forward.
     */
    @Override
    public void deleteCascade() {
    }

    public final Integer getId() {
        return realmGet$id();
    }

    public final String getName() {
        return realmGet$name();
    }

    public IncidentCause() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // A new cause starts with id 0 rather than null until setId replaces it.
        realmSet$id(Integer.valueOf(0));
    }

    public final void setId(Integer id) {
        realmSet$id(id);
    }

    public final void setName(String name) {
        realmSet$name(name);
    }

    public Integer realmGet$id() {
        return this.id;
    }

    public String realmGet$name() {
        return this.name;
    }

    public void realmSet$id(Integer id) {
        this.id = id;
    }

    public void realmSet$name(String name) {
        this.name = name;
    }
}
