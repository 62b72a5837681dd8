/*
 * Holds one list block, a list of strings plus a type label, stored in Realm. Both fields are read
 * and written through realmGet$/realmSet$ so a Realm proxy can back them, and the constructor
 * gives every new block a default type and an empty list. The Companion returns the field-name
 * strings "items" and "type".
 */
package nl.obdebex.android.model.objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import nl.obdebex.android.cascade.CascadeDeletable;

public class ListBlock extends RealmObject implements CascadeDeletable {

    public static final Companion Companion = new Companion(null);
    private static String ITEMS;
    private static String TYPE;
    private RealmList<String> items;
    private String type;

    public static final class Companion {
        private Companion() {
        }

        public final String getITEMS() {
            return ListBlock.ITEMS;
        }

        public final String getTYPE() {
            return ListBlock.TYPE;
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    static {
        String itemsKey = "items";
        ITEMS = itemsKey;
        TYPE = "type";
        TYPE = "type";
        ITEMS = itemsKey;
    }

    /**
     * The items are plain strings, not linked objects, so there is nothing to cascade.
     */
    @Override
    public void deleteCascade() {
    }

    public final RealmList<String> getItems() {
        return realmGet$items();
    }

    public final String getType() {
        return realmGet$type();
    }

    public ListBlock() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Defaults the type to "bullet" and the items to an empty list, so a fresh block can be
        // appended to without a null check until setItems(null) is called.
        realmSet$type("bullet");
        realmSet$items(new RealmList());
    }

    public final void setItems(RealmList<String> items) {
        realmSet$items(items);
    }

    public final void setType(String type) {
        realmSet$type(type);
    }

    public RealmList realmGet$items() {
        return this.items;
    }

    public String realmGet$type() {
        return this.type;
    }

    public void realmSet$items(RealmList items) {
        this.items = items;
    }

    public void realmSet$type(String type) {
        this.type = type;
    }
}
