/*
 * Turns a draft incident into a finished report inside a Realm write. It stamps the current time,
 * clears the id, flags it complete and modified, stores the activity's last location and the given
 * address, then adds it to the current user's incidents.
 */
package nl.obdebex.android.ui.incident

import io.realm.Realm

import java.util.Date

import nl.obdebex.android.model.objects.Incident
import nl.obdebex.android.repository.Model

internal class CompleteIncidentTransaction(private val incident: Incident,
                                           private val activity: IncidentActivity,
                                           private val address: String?) : Realm.Transaction {

    override fun execute(transaction: Realm) {

        incident.date = Date()
        incident.id = null // Reset ID
        incident.isComplete = true
        incident.isModified = true
        // Without a location fix both coordinates become 0.0, so a completed incident never holds
        // null coordinates.
        incident.latitude = activity.location?.latitude ?: 0.0
        incident.longitude = activity.location?.longitude ?: 0.0
        incident.address = address

        val user = Model.currentUser
        // With no current user the incident is changed but not added to any list.
        user?.incidents?.add(incident)
    }
}
