/*
 * Persists the results of one inspection run: project id, activity, date, omschrijving, employee
 * ids, external employees, weather type, GPS location, a remark, the per-item results, and
 * started, complete and modified flags. Inspection.initResults creates a record like this inside a
 * transaction. Inspection.update copies one over an inspection's existing results only when
 * isComplete is true. deleteCascade removes the owned GPS location, employee values, item results
 * and remark, but not the record itself. The Companion exposes the class name and one string per
 * field.
 */
package nl.obdebex.android.model.objects.inspection;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

import nl.obdebex.android.cascade.CascadeDeletable;
import nl.obdebex.android.cascade.ExcludeField;
import nl.obdebex.android.cascade.RealmCascadeKt;
import nl.obdebex.android.model.objects.GpsLocation;
import nl.obdebex.android.model.objects.Remark;

public class InspectionResults extends RealmObject implements CascadeDeletable {

    public static final Companion Companion = new Companion();
    private static String _NAME = "InspectionResults";
    /**
     * DATE, ISCOMPLETE and ISMODIFIED are public, unlike the other name strings, so callers can
     * read them without going through the Companion.
     */
    public static String DATE = "date";
    private static String ACTIVITY = "activity";
    private static String GPSLOCATION = "gpsLocation";
    private static String EMPLOYEES = "employees";
    private static String RESULTS = "results";
    private static String EXTERNALEMPLOYEES = "externalEmployees";
    private static String REMARKS = "remarks";
    private static String ISSTARTED = "isStarted";
    public static String ISCOMPLETE = "isComplete";
    public static String ISMODIFIED = "isModified";
    private static String WEATHERTYPE = "weatherType";
    private static String PROJECT_ID = "projectId";
    private static String OMSCHRIJVING = "omschrijving";

    private String projectId;

    private String activity;

    private Date date;

    private String omschrijving;

    /**
     * Employees are stored as Integer values, not as linked objects.
     */
    private RealmList<Integer> employees;

    private RealmList<InspectionItemResult> results;

    private String externalEmployees;

    private Remark remarks;

    /**
     * Gson reads and writes this flag under the JSON key complete rather than isComplete.
     */
    @SerializedName(value = "complete")
    private boolean isComplete;

    private boolean isStarted;

    @ExcludeField
    private boolean isModified;

    private String weatherType;

    private GpsLocation gpsLocation;

    /**
     * Assigned only through realmSet$inspection; the constructor leaves it null.
     */
    private RealmResults<Inspection> inspection;

    public InspectionResults() {
        // A Realm proxy sets up its object context before any field is touched
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Employees, results and remarks start non-null. deleteCascade depends on this for
        // employees and results, because it uses those lists without a null check.
        realmSet$employees(new RealmList<>());
        realmSet$results(new RealmList<>());
        // Each new record gets its own Remark object, which deleteCascade later removes along with
        // the record.
        realmSet$remarks(new Remark());
    }

    @Override
    public void deleteCascade() {
        // gpsLocation and remarks are null-checked and skipped when absent, but employees is not.
        // A setEmployees(null) before this call would therefore end in a NullPointerException.
        GpsLocation gpsLocation = this.realmGet$gpsLocation();
        if (gpsLocation != null) {
            RealmCascadeKt.deleteFromRealmCascade(gpsLocation);
        }
        // employees holds Integer values rather than objects, and the list's own
        // deleteAllFromRealm clears it.
        this.realmGet$employees().deleteAllFromRealm();
        RealmCascadeKt.deleteAllFromRealmCascade(this.realmGet$results());
        Remark remarks = this.realmGet$remarks();
        if (remarks != null) {
            RealmCascadeKt.deleteFromRealmCascade(remarks);
        }
    }

    public final String getActivity() {
        return this.realmGet$activity();
    }

    public final Date getDate() {
        return this.realmGet$date();
    }

    public final RealmList<Integer> getEmployees() {
        return this.realmGet$employees();
    }

    public final String getExternalEmployees() {
        return this.realmGet$externalEmployees();
    }

    public final GpsLocation getGpsLocation() {
        return this.realmGet$gpsLocation();
    }

    public final RealmResults<Inspection> getInspection() {
        return this.realmGet$inspection();
    }

    public final String getOmschrijving() {
        return this.realmGet$omschrijving();
    }

    public final String getProjectId() {
        return this.realmGet$projectId();
    }

    public final Remark getRemarks() {
        return this.realmGet$remarks();
    }

    public final RealmList<InspectionItemResult> getResults() {
        return this.realmGet$results();
    }

    public final String getWeatherType() {
        return this.realmGet$weatherType();
    }

    /**
     * Read by Inspection.update: only a record for which this returns true replaces an
     * inspection's existing results and has them deleted.
     */
    public final boolean isComplete() {
        return this.realmGet$isComplete();
    }

    /** The same flag under the property name Kotlin callers use. */
    public final boolean getComplete() {
        return this.realmGet$isComplete();
    }

    public final boolean isModified() {
        return this.realmGet$isModified();
    }

    /** The same flag under the property name Kotlin callers use. */
    public final boolean getModified() {
        return this.realmGet$isModified();
    }

    public final boolean isStarted() {
        return this.realmGet$isStarted();
    }

    public final void setActivity(String activity) {
        this.realmSet$activity(activity);
    }

    /**
     * Sets the same flag that isComplete and getComplete read, so passing true here lets
     * Inspection.update take this record.
     */
    public final void setComplete(boolean complete) {
        this.realmSet$isComplete(complete);
    }

    public final void setDate(Date date) {
        this.realmSet$date(date);
    }

    public final void setEmployees(RealmList<Integer> employees) {
        this.realmSet$employees(employees);
    }

    public final void setExternalEmployees(String externalEmployees) {
        this.realmSet$externalEmployees(externalEmployees);
    }

    public final void setGpsLocation(GpsLocation gpsLocation) {
        this.realmSet$gpsLocation(gpsLocation);
    }

    public final void setModified(boolean modified) {
        this.realmSet$isModified(modified);
    }

    public final void setOmschrijving(String omschrijving) {
        this.realmSet$omschrijving(omschrijving);
    }

    public final void setProjectId(String projectId) {
        this.realmSet$projectId(projectId);
    }

    /**
     * A null remark here makes deleteCascade skip the remark step.
     */
    public final void setRemarks(Remark remarks) {
        this.realmSet$remarks(remarks);
    }

    /**
     * Only replaces the list reference; the item results in the previous list are not deleted by
     * this call.
     */
    public final void setResults(RealmList<InspectionItemResult> results) {
        this.realmSet$results(results);
    }

    public final void setStarted(boolean started) {
        this.realmSet$isStarted(started);
    }

    public final void setWeatherType(String weatherType) {
        this.realmSet$weatherType(weatherType);
    }

    /**
     * Direct field accessors; the public getters and setters, the constructor and deleteCascade
     * all go through these pairs.
     */
    public String realmGet$activity() {
        return activity;
    }

    public Date realmGet$date() {
        return date;
    }

    public RealmList realmGet$employees() {
        return employees;
    }

    public String realmGet$externalEmployees() {
        return externalEmployees;
    }

    public GpsLocation realmGet$gpsLocation() {
        return gpsLocation;
    }

    public RealmResults realmGet$inspection() {
        return inspection;
    }

    public boolean realmGet$isComplete() {
        return isComplete;
    }

    public boolean realmGet$isModified() {
        return isModified;
    }

    public boolean realmGet$isStarted() {
        return isStarted;
    }

    public String realmGet$omschrijving() {
        return omschrijving;
    }

    public String realmGet$projectId() {
        return projectId;
    }

    public Remark realmGet$remarks() {
        return remarks;
    }

    public RealmList realmGet$results() {
        return results;
    }

    public String realmGet$weatherType() {
        return weatherType;
    }

    public void realmSet$activity(String activity) {
        this.activity = activity;
    }

    public void realmSet$date(Date date) {
        this.date = date;
    }

    public void realmSet$employees(RealmList employees) {
        this.employees = employees;
    }

    public void realmSet$externalEmployees(String externalEmployees) {
        this.externalEmployees = externalEmployees;
    }

    public void realmSet$gpsLocation(GpsLocation gpsLocation) {
        this.gpsLocation = gpsLocation;
    }

    public void realmSet$inspection(RealmResults inspection) {
        this.inspection = inspection;
    }

    public void realmSet$isComplete(boolean isComplete) {
        this.isComplete = isComplete;
    }

    public void realmSet$isModified(boolean isModified) {
        this.isModified = isModified;
    }

    public void realmSet$isStarted(boolean isStarted) {
        this.isStarted = isStarted;
    }

    public void realmSet$omschrijving(String omschrijving) {
        this.omschrijving = omschrijving;
    }

    public void realmSet$projectId(String projectId) {
        this.projectId = projectId;
    }

    public void realmSet$remarks(Remark remarks) {
        this.remarks = remarks;
    }

    public void realmSet$results(RealmList results) {
        this.results = results;
    }

    public void realmSet$weatherType(String weatherType) {
        this.weatherType = weatherType;
    }

    /**
     * Read-only access to the name strings. _NAME returns the class name, and each other getter
     * returns one field's name, so getPROJECT_ID returns projectId.
     */
    public static final class Companion {
        private Companion() {}

        public final String get_NAME() {
            return InspectionResults._NAME;
        }

        public final String getDATE() {
            return InspectionResults.DATE;
        }

        public final String getACTIVITY() {
            return InspectionResults.ACTIVITY;
        }

        public final String getGPSLOCATION() {
            return InspectionResults.GPSLOCATION;
        }

        public final String getEMPLOYEES() {
            return InspectionResults.EMPLOYEES;
        }

        public final String getRESULTS() {
            return InspectionResults.RESULTS;
        }

        public final String getEXTERNALEMPLOYEES() {
            return InspectionResults.EXTERNALEMPLOYEES;
        }

        public final String getREMARKS() {
            return InspectionResults.REMARKS;
        }

        public final String getISSTARTED() {
            return InspectionResults.ISSTARTED;
        }

        public final String getISCOMPLETE() {
            return InspectionResults.ISCOMPLETE;
        }

        public final String getISMODIFIED() {
            return InspectionResults.ISMODIFIED;
        }

        public final String getWEATHERTYPE() {
            return InspectionResults.WEATHERTYPE;
        }

        public final String getPROJECT_ID() {
            return InspectionResults.PROJECT_ID;
        }

        public final String getOMSCHRIJVING() {
            return InspectionResults.OMSCHRIJVING;
        }
    }
}
