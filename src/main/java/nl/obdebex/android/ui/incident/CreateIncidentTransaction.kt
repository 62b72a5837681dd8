/*
 * Creates the draft Incident in the activity's Realm, gives it a millisecond-timestamp id and
 * hands its remark to the activity's remark fragment.
 */
package nl.obdebex.android.ui.incident

import io.realm.Realm

import nl.obdebex.android.model.objects.Incident

internal class CreateIncidentTransaction(private val realm: Realm,
                                         private val activity: IncidentActivity) : Realm.Transaction {

    override fun execute(transaction: Realm) {

        activity.incident = realm.createObject(Incident::class.java)
        // This id is what onSaveInstanceState keeps and what the chooser screen receives as
        // "incident_id".
        activity.incident?.id = System.currentTimeMillis()

        activity.remarkFragment?.remark = activity.incident?.remark
    }
}
