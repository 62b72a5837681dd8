/*
 * Persists the outcome for one item: an id, a result string and a remark object. A new instance
 * starts with an empty id, a null result and its own Remark, and deleteCascade removes that remark
 * through RealmCascadeKt. inspectionResults is assigned only through realmSet$inspectionResults,
 * which nothing here calls, so it stays null after construction. The Companion exposes five name
 * strings, and three of them (unsafe, action and photos) name no field declared in this class.
 */
package nl.obdebex.android.model.objects.inspection;

import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.internal.RealmObjectProxy;

import nl.obdebex.android.cascade.CascadeDeletable;
import nl.obdebex.android.cascade.RealmCascadeKt;
import nl.obdebex.android.model.objects.Remark;

public class InspectionItemResult extends RealmObject implements CascadeDeletable {

    public static final Companion Companion = new Companion();
    /**
     * Public, unlike the other name strings, so callers can read it directly as well as through
     * the Companion.
     */
    public static String ID = "id";
    private static String RESULT = "result";
    private static String UNSAFE = "unsafe";
    private static String ACTION = "action";
    private static String PHOTOS = "photos";

    private String id;

    private String result;

    private RealmResults<InspectionResults> inspectionResults;

    private Remark remark;

    public InspectionItemResult() {
        // A Realm proxy sets up its object context before any field is touched
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$id("");
        // Each new result gets its own Remark, so getRemark returns non-null until setRemark
        // passes null.
        realmSet$remark(new Remark());
    }

    @Override
    public void deleteCascade() {
        // The remark is skipped when setRemark(null) left it empty. The result row itself is not
        // deleted here.
        Remark remark = this.realmGet$remark();
        if (remark != null) {
            RealmCascadeKt.deleteFromRealmCascade(remark);
        }
    }

    public final String getId() {
        return this.realmGet$id();
    }

    public final RealmResults<InspectionResults> getInspectionResults() {
        return this.realmGet$inspectionResults();
    }

    public final Remark getRemark() {
        return this.realmGet$remark();
    }

    public final String getResult() {
        return this.realmGet$result();
    }

    public final void setId(String id) {
        this.realmSet$id(id);
    }

    public final void setRemark(Remark remark) {
        this.realmSet$remark(remark);
    }

    public final void setResult(String result) {
        this.realmSet$result(result);
    }

    public String realmGet$id() {
        return id;
    }

    public RealmResults realmGet$inspectionResults() {
        return inspectionResults;
    }

    public Remark realmGet$remark() {
        return remark;
    }

    public String realmGet$result() {
        return result;
    }

    public void realmSet$id(String id) {
        this.id = id;
    }

    public void realmSet$inspectionResults(RealmResults inspectionResults) {
        this.inspectionResults = inspectionResults;
    }

    public void realmSet$remark(Remark remark) {
        this.remark = remark;
    }

    public void realmSet$result(String result) {
        this.result = result;
    }

    public static final class Companion {
        private Companion() {}

        public final String getID() {
            return InspectionItemResult.ID;
        }

        public final String getRESULT() {
            return InspectionItemResult.RESULT;
        }

        public final String getUNSAFE() {
            return InspectionItemResult.UNSAFE;
        }

        public final String getACTION() {
            return InspectionItemResult.ACTION;
        }

        public final String getPHOTOS() {
            return InspectionItemResult.PHOTOS;
        }
    }
}
