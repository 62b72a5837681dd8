/*
 * Persists a named category: an id, a title and an ordered list of inspection items. clone copies
 * it deeply through InspectionItem.clone, and deleteCascade passes the items to RealmCascadeKt so
 * they are removed along with the category. The Companion exposes the name strings id, title and
 * items, each equal to one field's name.
 */
package nl.obdebex.android.model.objects.inspection;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import nl.obdebex.android.cascade.CascadeDeletable;
import nl.obdebex.android.cascade.RealmCascadeKt;

public class InspectionCategory extends RealmObject implements CascadeDeletable {

    public static final Companion Companion = new Companion();
    private static String ID = "id";
    private static String TITLE = "title";
    private static String ITEMS = "items";

    private String id;

    private String title;

    private RealmList<InspectionItem> items;

    public InspectionCategory() {
        // A Realm proxy sets up its object context before any field is touched
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Id and title start as empty strings and items as an empty list, so the getters return
        // non-null values until a setter passes null.
        realmSet$id("");
        realmSet$title("");
        realmSet$items(new RealmList<>());
    }

    /**
     * Copies id and title and clones every item into a new list, so changes to the copy's items
     * leave this category's items as they are.
     */
    public final InspectionCategory clone() {
        InspectionCategory category = new InspectionCategory();

        category.realmSet$id(this.realmGet$id());
        category.realmSet$title(this.realmGet$title());
        category.realmSet$items(new RealmList<InspectionItem>());
        for(InspectionItem item : (RealmList<InspectionItem>) this.realmGet$items()) {
            category.realmGet$items().add(item.clone());
        }
        return category;
    }

    @Override
    public void deleteCascade() {
        // Only the items go to the cascade delete, and the category row itself is not deleted
        // here. items must be non-null, because the list is passed without a check.
        RealmCascadeKt.deleteAllFromRealmCascade(this.realmGet$items());
    }

    public final String getId() {
        return this.realmGet$id();
    }

    public final RealmList<InspectionItem> getItems() {
        return this.realmGet$items();
    }

    public final String getTitle() {
        return this.realmGet$title();
    }

    public final void setId(String id) {
        this.realmSet$id(id);
    }

    public final void setItems(RealmList<InspectionItem> items) {
        this.realmSet$items(items);
    }

    public final void setTitle(String title) {
        this.realmSet$title(title);
    }

    public String realmGet$id() {
        return id;
    }

    public RealmList realmGet$items() {
        return items;
    }

    public String realmGet$title() {
        return title;
    }

    public void realmSet$id(String id) {
        this.id = id;
    }

    public void realmSet$items(RealmList items) {
        this.items = items;
    }

    public void realmSet$title(String title) {
        this.title = title;
    }

    public static final class Companion {
        private Companion() {}

        public final String getID() {
            return InspectionCategory.ID;
        }

        public final String getTITLE() {
            return InspectionCategory.TITLE;
        }

        public final String getITEMS() {
            return InspectionCategory.ITEMS;
        }
    }
}
