/*
 * Persists one inspection item as an id and a title, both empty strings after construction. clone
 * returns a new object with the same two values, and deleteCascade does nothing because the item
 * links to no other objects. The Companion exposes the name strings id and title.
 */
package nl.obdebex.android.model.objects.inspection;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import nl.obdebex.android.cascade.CascadeDeletable;

public class InspectionItem extends RealmObject implements CascadeDeletable {

    public static final Companion Companion = new Companion();
    private static String ID = "id";
    private static String TITLE = "title";

    private String id;

    private String title;

    public InspectionItem() {
        // A Realm proxy sets up its object context before any field is touched
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$id("");
        realmSet$title("");
    }

    /**
     * Both fields are strings, so sharing the values leaves the copy independent of this item.
     */
    public final InspectionItem clone() {
        InspectionItem item = new InspectionItem();

        item.realmSet$title(this.realmGet$title());
        item.realmSet$id(this.realmGet$id());
        return item;
    }

    /**
     * Empty because an item holds only two strings and no linked Realm objects that would need
     * deleting with it.
     */
    @Override
    public void deleteCascade() {
    }

    public final String getId() {
        return this.realmGet$id();
    }

    public final String getTitle() {
        return this.realmGet$title();
    }

    public final void setId(String id) {
        this.realmSet$id(id);
    }

    public final void setTitle(String title) {
        this.realmSet$title(title);
    }

    public String realmGet$id() {
        return id;
    }

    public String realmGet$title() {
        return title;
    }

    public void realmSet$id(String id) {
        this.id = id;
    }

    public void realmSet$title(String title) {
        this.title = title;
    }

    public static final class Companion {
        private Companion() {}

        public final String getID() {
            return InspectionItem.ID;
        }

        public final String getTITLE() {
            return InspectionItem.TITLE;
        }
    }
}
