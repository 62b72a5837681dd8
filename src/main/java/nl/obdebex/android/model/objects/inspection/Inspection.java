/*
 * Persists one inspection as Realm objects: project number and name, customer, activity, a
 * location, an ordered list of categories that each hold items, and one results record. Every
 * field is read and written only through its realmGet$/realmSet$ pair, and the public accessors,
 * clone, update and deleteCascade go through those pairs. deleteCascade and update pass owned
 * children to RealmCascadeKt for deletion, while initResults and update create or copy children
 * into the Realm this object lives in. The Companion exposes the class name and one name string
 * per persisted field.
 */
package nl.obdebex.android.model.objects.inspection;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.internal.RealmObjectProxy;

import nl.obdebex.android.cascade.CascadeDeletable;
import nl.obdebex.android.cascade.RealmCascadeKt;
import nl.obdebex.android.model.objects.Location;
import nl.obdebex.android.model.objects.ToDoItem;

public class Inspection extends RealmObject implements CascadeDeletable {

    /**
     * Single shared instance through which callers read the name strings below, since every one of
     * them except RESULTS is private.
     */
    public static final Companion Companion = new Companion();
    private static String _NAME = "Inspection";
    private static String PROJECTNAME = "projectName";
    private static String PROJECTNUMBER = "projectNumber";
    private static String CUSTOMER = "customer";
    private static String LOCATION = "location";
    private static String ACTIVITY = "activity";
    private static String CATEGORIES = "categories";
    public static String RESULTS = "results";

    private String projectNumber;

    private String projectName;

    private String activity;

    private RealmList<InspectionCategory> categories;

    private RealmResults<ToDoItem> toDoItem;

    private String customer;

    private Location location;

    private InspectionResults results;

    public Inspection() {
        // A Realm proxy sets up its object context before any field is touched
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // A new inspection starts with an empty category list and its own results object, so
        // getCategories and getResults return non-null values until a setter passes null.
        realmSet$categories(new RealmList<>());
        realmSet$results(new InspectionResults());
    }

    /**
     * Deep-copies only the categories, each through InspectionCategory.clone. Project fields and
     * location are not carried over, and the copy keeps the fresh results object its own
     * constructor made.
     */
    public final Inspection clone() {
        Inspection inspection = new Inspection();

        inspection.realmSet$categories(new RealmList<InspectionCategory>());
        for(InspectionCategory category : (RealmList<InspectionCategory>) this.realmGet$categories()) {
            inspection.realmGet$categories().add(category.clone());
        }
        return inspection;
    }

    /**
     * Deletes the objects this inspection owns (location, every category and results) but not the
     * inspection row itself. Location and results are skipped when null; the category list is
     * passed without a check.
     */
    @Override
    public void deleteCascade() {
        Location location = this.realmGet$location();
        if (location != null) {
            RealmCascadeKt.deleteFromRealmCascade(location);
        }
        RealmCascadeKt.deleteAllFromRealmCascade(this.realmGet$categories());
        InspectionResults results = this.realmGet$results();
        if (results != null) {
            RealmCascadeKt.deleteFromRealmCascade(results);
        }
    }

    public final String getActivity() {
        return this.realmGet$activity();
    }

    public final RealmList<InspectionCategory> getCategories() {
        return this.realmGet$categories();
    }

    public final String getCustomer() {
        return this.realmGet$customer();
    }

    public final Location getLocation() {
        return this.realmGet$location();
    }

    public final String getProjectName() {
        return this.realmGet$projectName();
    }

    public final String getProjectNumber() {
        return this.realmGet$projectNumber();
    }

    public final InspectionResults getResults() {
        return this.realmGet$results();
    }

    public final RealmResults<ToDoItem> getToDoItem() {
        return this.realmGet$toDoItem();
    }

    /**
     * Creates and links a managed results object only when results is null, and leaves an existing
     * one untouched. It runs its own transaction on the default Realm, so it must not be called
     * while that thread's default Realm is already in a write transaction.
     */
    public final void initResults() {
        if (this.realmGet$results() == null) {
            Realm realm = Realm.getDefaultInstance();
            if (realm != null) {
                // The transaction creates the results in the realm and links them to this inspection.
                realm.executeTransaction(transactionRealm -> this.realmSet$results(transactionRealm.createObject(InspectionResults.class)));
                // Releases the instance opened above; each getDefaultInstance call has to be
                // matched by a close.
                realm.close();
            }
        }

    }

    public final void setActivity(String activity) {
        this.realmSet$activity(activity);
    }

    public final void setCategories(RealmList<InspectionCategory> categories) {
        this.realmSet$categories(categories);
    }

    public final void setCustomer(String customer) {
        this.realmSet$customer(customer);
    }

    public final void setLocation(Location location) {
        this.realmSet$location(location);
    }

    public final void setProjectName(String projectName) {
        this.realmSet$projectName(projectName);
    }

    public final void setProjectNumber(String projectNumber) {
        this.realmSet$projectNumber(projectNumber);
    }

    public final void setResults(InspectionResults results) {
        this.realmSet$results(results);
    }

    /**
     * Replaces this inspection's content with that of updateFrom. Because it calls getRealm and
     * copyToRealm, this must be a managed object and the call must run inside a write transaction.
     */
    public final void update(Inspection updateFrom) {
        // The current location and categories go to the cascade delete before updateFrom is
        // checked. A null or invalid updateFrom therefore still clears them and then returns with
        // every other field unchanged.
        Location location = this.realmGet$location();
        if (location != null) {
            RealmCascadeKt.deleteFromRealmCascade(location);
        }
        RealmCascadeKt.deleteAllFromRealmCascade(this.realmGet$categories());
        if (updateFrom == null || !updateFrom.isValid()) {
            return;
        }
        // Plain fields are copied as they are, nulls included.
        this.realmSet$projectName((updateFrom).realmGet$projectName());
        this.realmSet$projectNumber((updateFrom).realmGet$projectNumber());
        this.realmSet$customer((updateFrom).realmGet$customer());
        Location updateLocation = (updateFrom).realmGet$location();
        if (updateLocation != null) {
            // The location is copied into this object's Realm rather than linked as the given
            // object.
            this.realmSet$location(this.getRealm().copyToRealm(updateLocation));
        }
        this.realmSet$activity((updateFrom).realmGet$activity());
        InspectionResults results = (updateFrom).realmGet$results();
        if (results != null) {
            // Only complete results replace the current ones
            if (!results.isComplete()) {
                results = null;
            }
            if (results != null) {
                // Old results are deleted only when a complete replacement exists. Example:
                // updateFrom carries results with isComplete false, so results is set to null and
                // this inspection keeps its current results.
                InspectionResults oldResults = this.realmGet$results();
                if (oldResults != null) {
                    RealmCascadeKt.deleteFromRealmCascade(oldResults);
                }
                this.realmSet$results(this.getRealm().copyToRealm(results));
            }
        }
        // The categories of updateFrom are appended to this list, which was passed to the cascade
        // delete at the top of this method.
        RealmList categories = (updateFrom).realmGet$categories();
        this.realmGet$categories().addAll(categories);
    }

    public String realmGet$activity() {
        return activity;
    }

    public RealmList realmGet$categories() {
        return categories;
    }

    public String realmGet$customer() {
        return customer;
    }

    public Location realmGet$location() {
        return location;
    }

    public String realmGet$projectName() {
        return projectName;
    }

    public String realmGet$projectNumber() {
        return projectNumber;
    }

    public InspectionResults realmGet$results() {
        return results;
    }

    public RealmResults realmGet$toDoItem() {
        return toDoItem;
    }

    public void realmSet$activity(String activity) {
        this.activity = activity;
    }

    public void realmSet$categories(RealmList categories) {
        this.categories = categories;
    }

    public void realmSet$customer(String customer) {
        this.customer = customer;
    }

    public void realmSet$location(Location location) {
        this.location = location;
    }

    public void realmSet$projectName(String projectName) {
        this.projectName = projectName;
    }

    public void realmSet$projectNumber(String projectNumber) {
        this.projectNumber = projectNumber;
    }

    public void realmSet$results(InspectionResults results) {
        this.results = results;
    }

    public void realmSet$toDoItem(RealmResults toDoItem) {
        this.toDoItem = toDoItem;
    }

    /**
     * Read-only access to the name strings; each getter returns one static string unchanged.
     */
    public static final class Companion {
        private Companion() {}

        public final String get_NAME() {
            return Inspection._NAME;
        }

        public final String getPROJECTNAME() {
            return Inspection.PROJECTNAME;
        }

        public final String getPROJECTNUMBER() {
            return Inspection.PROJECTNUMBER;
        }

        public final String getCUSTOMER() {
            return Inspection.CUSTOMER;
        }

        public final String getLOCATION() {
            return Inspection.LOCATION;
        }

        public final String getACTIVITY() {
            return Inspection.ACTIVITY;
        }

        public final String getCATEGORIES() {
            return Inspection.CATEGORIES;
        }

        public final String getRESULTS() {
            return Inspection.RESULTS;
        }
    }
}
