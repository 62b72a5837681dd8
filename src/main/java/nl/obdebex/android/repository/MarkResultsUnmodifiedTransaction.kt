/*
 * Realm transaction that clears the modified flag on one set of inspection results, inside a
 * write.
 */
package nl.obdebex.android.repository

import io.realm.Realm
import nl.obdebex.android.model.objects.inspection.InspectionResults

internal class MarkResultsUnmodifiedTransaction(private val results: InspectionResults) : Realm.Transaction {
    override fun execute(realm: Realm) {
        results.modified = false
    }
}
