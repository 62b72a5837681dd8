package nl.obdebex.android.model.objects

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import nl.obdebex.android.cascade.CascadeDeletable
import nl.obdebex.android.cascade.deleteAllFromRealmCascade
import nl.obdebex.android.model.objects.inspection.InspectionItemResult
import nl.obdebex.android.model.objects.inspection.InspectionResults

/**
 * A remark with its photos, owned by an incident, an inspection's results or one item result. The
 * two result lists are filled by Realm with the results that link to this remark.
 */
open class Remark : RealmObject(), CascadeDeletable
{
    var text: String? = null
    var isUnsafe = false
    var photos: RealmList<Photo>? = RealmList()
    // Read-only: Realm fills these with the results that link here, so nothing assigns them.
    val inspectionResult: RealmResults<InspectionResults>? = null
    val inspectionItemResult: RealmResults<InspectionItemResult>? = null

    // Only the photos are owned; the results linking to this remark are not deleted with it.
    override fun deleteCascade()
    {
        // Each photo deletes its local image file as well.
        photos?.deleteAllFromRealmCascade()
    }

    companion object
    {
        val _NAME = "Remark"
    }
}
