/*
 * Stores one help category as a Realm object: an id, a title, a background value and an ordered
 * list of FAQItem entries it owns. Accessors route through the realmGet$/realmSet$ methods, and
 * deleteCascade passes the item list to the cascade helper so the entries go with their category.
 * The Companion exposes the names of the id, items and title fields as strings.
 */
package nl.obdebex.android.model.objects.help;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import nl.obdebex.android.cascade.CascadeDeletable;
import nl.obdebex.android.cascade.RealmCascadeKt;

public class FAQCategory extends RealmObject implements CascadeDeletable {

    private String background;
    private String id;
    private RealmList<FAQItem> items;
    private String title;

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final String getID() {
            return ID;
        }

        public final String getITEMS() {
            return ITEMS;
        }

        public final String getTITLE() {
            return TITLE;
        }
    }

   /**
    * Each string matches a declared field name; background has no entry here.
    */
   public static String ID = "id";
   private static String ITEMS = "items";
   private static String TITLE = "title";

    public final String getBackground() {
        return realmGet$background();
    }

    public final String getId() {
        return realmGet$id();
    }

    public final RealmList<FAQItem> getItems() { return realmGet$items(); }

    public final String getTitle() { return realmGet$title(); }

    public final void setBackground(String background) {
        this.realmSet$background(background);
    }

    public final void setId(String id) {
        this.realmSet$id(id);
    }

    public final void setItems(RealmList<FAQItem> items) {
        this.realmSet$items(items);
    }

    public final void setTitle(String title) {
        this.realmSet$title(title);
    }


    /**
     * Only the items are handed to the cascade helper; this method does not delete the category
     * object itself.
     */
    @Override
    public void deleteCascade() {
        RealmCascadeKt.deleteAllFromRealmCascade(this.realmGet$items());
    }


    public String realmGet$background() {
        return this.background;
    }

    public String realmGet$id() {
        return this.id;
    }

    public RealmList realmGet$items() {
        return this.items;
    }

    public String realmGet$title() {
        return this.title;
    }

    public void realmSet$background(String background) {
        this.background = background;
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

    /**
     * Every string field starts as an empty string and items starts as an empty list, so a fresh
     * category returns no null from its getters until a setter stores one.
     */
    public FAQCategory() {
        super();
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$items(new RealmList<>());
        this.realmSet$id("");
        this.realmSet$title("");
        this.realmSet$background("");
    }
}
