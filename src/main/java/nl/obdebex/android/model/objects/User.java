package nl.obdebex.android.model.objects;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import nl.obdebex.android.cascade.CascadeDeletable;
import nl.obdebex.android.cascade.RealmCascadeKt;

public class User extends RealmObject implements CascadeDeletable {
    private String companyname;
    private String fullname;
    private RealmList<Incident> incidents;
    private RealmList<ToDoItem> inspections;
    private boolean isCurrent;
    private RealmList<ToDoItem> toDoItems;
    private RealmList<ToDoItem> toolboxes;
    private String username;
    private String id;
    public static final Companion Companion = new Companion();
    /**
     * Exposes the private name strings below through getters; each getter returns the current
     * value of its static field, read at call time.
     */
    public static final class Companion {
        private Companion() { }

        public final String get_NAME() { return _NAME; }
        public final String getID() { return ID; }
        public final String getUSERNAME() { return USERNAME; }
        public final String getFULLNAME() { return FULLNAME; }
        public final String getCOMPANYNAME() { return COMPANYNAME; }
        public final String getISCURRENT() { return ISCURRENT; }
        public final String getTODOITEMS() { return TODOITEMS; }
        public final String getTOOLBOXES() { return TOOLBOXES; }
        public final String getINSPECTIONS() { return INSPECTIONS; }
        public final String getINCIDENTS() { return INCIDENTS; }
        public final String getREGISTER_INCIDENTS() { return REGISTER_INCIDENTS; }
    }


    /**
     * _NAME holds the class name, and ID through INCIDENTS each equal the name of a field declared
     * above, e.g. ISCURRENT is "isCurrent" for the isCurrent field. ID and ISCURRENT are also
     * public, so callers can read them directly without going through the Companion.
     */
    private static String _NAME = "User";
    public static String ID = "id";
    private static String USERNAME = "username";
    private static String FULLNAME = "fullname";
    private static String COMPANYNAME = "companyname";
    public static String ISCURRENT = "isCurrent";
    private static String TODOITEMS = "toDoItems";
    private static String TOOLBOXES = "toolboxes";
    private static String INSPECTIONS = "inspections";
    private static String INCIDENTS = "incidents";
    private static String REGISTER_INCIDENTS = "registerIncidents";

    public final String getCompanyname() {
        return realmGet$companyname();
    }

    public final String getFullname() {
        return realmGet$fullname();
    }

    public final String getId() {
        return realmGet$id();
    }

    /**
     * Returns the same list object held in the field, so adding to or removing from it changes
     * this user's incidents directly.
     */
    public final RealmList<Incident> getIncidents() {
        return realmGet$incidents();
    }

    public final RealmList<ToDoItem> getInspections() {
        return realmGet$inspections();
    }

    public final RealmList<ToDoItem> getToDoItems() {
        return realmGet$toDoItems();
    }

    public final RealmList<ToDoItem> getToolboxes() {
        return realmGet$toolboxes();
    }

    public final String getUsername() {
        return realmGet$username();
    }

    public final boolean isCurrent() {
        return realmGet$isCurrent();
    }

    /** The same flag under the property name Kotlin callers use. */
    public final boolean getCurrent() {
        return realmGet$isCurrent();
    }

    public final void setCompanyname(String companyname) {
        this.realmSet$companyname(companyname);
    }

    public final void setCurrent(boolean current) {
        this.realmSet$isCurrent(current);
    }

    public final void setFullname(String fullname) {
        this.realmSet$fullname(fullname);
    }

    public final void setId(String id) {
        this.realmSet$id(id);
    }

    public final void setIncidents(RealmList<Incident> incidents) {
        this.realmSet$incidents(incidents);
    }

    public final void setInspections(RealmList<ToDoItem> inspections) {
        this.realmSet$inspections(inspections);
    }

    public final void setToDoItems(RealmList<ToDoItem> toDoItems) {
        this.realmSet$toDoItems(toDoItems);
    }

    public final void setToolboxes(RealmList<ToDoItem> toolboxes) {
        this.realmSet$toolboxes(toolboxes);
    }

    public final void setUsername(String username) {
        this.realmSet$username(username);
    }

    /**
     * Copies username, fullname, companyname and the current flag from user into this object. The
     * id and the four lists keep their own values, so related records attached here survive the
     * refresh. A null user throws NullPointerException on the first read.
     */
    public final void update(User user) {
        this.realmSet$username(user.realmGet$username());
        this.realmSet$fullname(user.realmGet$fullname());
        this.realmSet$companyname(user.realmGet$companyname());
        this.realmSet$isCurrent(user.realmGet$isCurrent());
    }

    /**
     * Removes what this user owns, one list at a time, in the order to-do items, toolboxes,
     * inspections, incidents; this method does not delete the User object itself.
     */
    @Override
    public void deleteCascade() {
        RealmCascadeKt.deleteAllFromRealmCascade(this.realmGet$toDoItems());
        RealmCascadeKt.deleteAllFromRealmCascade(this.realmGet$toolboxes());
        RealmCascadeKt.deleteAllFromRealmCascade(this.realmGet$inspections());
        RealmCascadeKt.deleteAllFromRealmCascade(this.realmGet$incidents());
    }

    /**
     * Raw field accessors: on an unmanaged instance they read or write the field directly, and the
     * public getters and setters above always route through them rather than through the fields.
     */
    public String realmGet$companyname() {
        return this.companyname;
    }

    public String realmGet$fullname() {
        return this.fullname;
    }

    public String realmGet$id() {
        return this.id;
    }

    public RealmList realmGet$incidents() {
        return this.incidents;
    }

    public RealmList realmGet$inspections() {
        return this.inspections;
    }

    public boolean realmGet$isCurrent() {
        return this.isCurrent;
    }

    public RealmList realmGet$toDoItems() {
        return this.toDoItems;
    }

    public RealmList realmGet$toolboxes() {
        return this.toolboxes;
    }

    public String realmGet$username() {
        return this.username;
    }

    public void realmSet$companyname(String companyname) {
        this.companyname = companyname;
    }

    public void realmSet$fullname(String fullname) {
        this.fullname = fullname;
    }

    public void realmSet$id(String id) {
        this.id = id;
    }

    public void realmSet$incidents(RealmList incidents) {
        this.incidents = incidents;
    }

    public void realmSet$inspections(RealmList inspections) {
        this.inspections = inspections;
    }

    public void realmSet$isCurrent(boolean isCurrent) {
        this.isCurrent = isCurrent;
    }

    public void realmSet$toDoItems(RealmList toDoItems) {
        this.toDoItems = toDoItems;
    }

    public void realmSet$toolboxes(RealmList toolboxes) {
        this.toolboxes = toolboxes;
    }

    public void realmSet$username(String username) {
        this.username = username;
    }

    /**
     * Gives a new instance a non-null id of "" and four empty lists, so the list getters return a
     * usable list until a setter replaces it; username, fullname and companyname start as null.
     */
    public User() {
        // Managed proxies need their Realm context before fields are touched
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        this.realmSet$id("");
        this.realmSet$toDoItems(new RealmList<>());
        this.realmSet$toolboxes(new RealmList<>());
        this.realmSet$inspections(new RealmList<>());
        this.realmSet$incidents(new RealmList<>());
    }


}
