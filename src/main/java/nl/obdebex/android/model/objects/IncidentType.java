/*
 * Represents one selectable incident type as an id and name pair, read from JSON under "id" and
 * "name" and kept in Realm. Accessors route through realmGet$/realmSet$ so a Realm proxy can back
 * them, and the Companion returns the field-name constants and the class name "IncidentType".
 * toString reads through the same accessors.
 */
package nl.obdebex.android.model.objects;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import nl.obdebex.android.cascade.CascadeDeletable;

public class IncidentType extends RealmObject implements CascadeDeletable {

    public static final Companion Companion = new Companion(null);
    /**
     * ID is public, so callers can read it directly as well as through the Companion.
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
            return IncidentType.ID;
        }

        public final String getNAME() {
            return IncidentType.NAME;
        }

        public final String get_NAME() {
            return IncidentType._NAME;
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    static {
        String idKey = "id";
        ID = idKey;
        NAME = "name";
        String tableName = "IncidentType";
        _NAME = tableName;
        _NAME = tableName;
        ID = idKey;
        NAME = "name";
    }

    @Override
    public void deleteCascade() {
    }

    public final Integer getId() {
        return realmGet$id();
    }

    public final String getName() {
        return realmGet$name();
    }

    public IncidentType() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // A new type starts with id 0 rather than null until setId or parsed data sets it.
        realmSet$id(Integer.valueOf(0));
    }

    public final void setId(Integer id) {
        realmSet$id(id);
    }

    public final void setName(String name) {
        realmSet$name(name);
    }

    @Override
    public String toString() {
        // Goes through the accessors rather than the fields, so a managed instance shows its
        // stored values, for example "IncidentType(id=3, name=X)"; a missing name prints as
        // "name=null".
        return "IncidentType(id=" + realmGet$id() + ", name=" + realmGet$name() + ")";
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
