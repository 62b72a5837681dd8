/*
 * Applies a type or cause picked in the chooser to the activity's incident inside a Realm write
 * and updates the matching label. The number is stored as a string and its display name is looked
 * up by the same number. Any option other than "type" or "cause" leaves everything unchanged.
 */
package nl.obdebex.android.ui.incident

import io.realm.Realm

import nl.obdebex.android.R
import nl.obdebex.android.model.objects.IncidentCause
import nl.obdebex.android.model.objects.IncidentType
import nl.obdebex.android.ui.views.DoubleTextView

internal class OptionSelectedTransaction(private val realm: Realm,
                                         private val activity: IncidentActivity,
                                         private val option: String?,
                                         private val selected: Int?) : Realm.Transaction {

    override fun execute(transaction: Realm) {
        when {
            option == "type" -> {
                // For example, selected 3 stores "3" and shows the name of the IncidentType with
                // ID 3. When no entry matches, the label is set to null.
                activity.incident?.type = selected.toString()
                val type = activity.findViewById<DoubleTextView>(R.id.type)
                type.text = realm.where(IncidentType::class.java)
                        .equalTo(IncidentType.ID, selected).findFirst()?.name
            }
            option == "cause" -> {
                activity.incident?.cause = selected.toString()
                val cause = activity.findViewById<DoubleTextView>(R.id.cause)
                cause.text = realm.where(IncidentCause::class.java)
                        .equalTo(IncidentCause.ID, selected).findFirst()?.name
            }
        }
    }
}
