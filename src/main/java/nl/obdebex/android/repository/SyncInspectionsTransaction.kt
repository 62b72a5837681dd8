/*
 * Realm transaction that reconciles locally stored to-do items with a list received from the
 * server. When Model has a current user, it first cascade-deletes public items with no results
 * date whose id is absent from the list; items that already have a date are kept. It then updates
 * each listed item found locally by id and copies the others into the realm.
 */
package nl.obdebex.android.repository

import io.realm.Realm
import nl.obdebex.android.cascade.deleteFromRealmCascade
import nl.obdebex.android.model.objects.ToDoItem
import nl.obdebex.android.model.objects.inspection.Inspection
import nl.obdebex.android.model.objects.inspection.InspectionResults

internal class SyncInspectionsTransaction(private val items: List<ToDoItem>) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // Insert the inspections sent from the server to the database.
        Model.currentUser?.let {
            val ids = items
                .map { it.id }
                .toTypedArray()

            // Joins the three field-name constants into a dotted link path, so the query tests the
            // date on the item's inspection results.
            val inspectionResultsDate = String.format(
                "%s.%s.%s",
                ToDoItem.INSPECTION,
                Inspection.RESULTS,
                InspectionResults.DATE
            )

            // With no ids the in() filter is dropped, so every public undated item is deleted;
            // e.g. local A undated, B dated and list [A] keeps both, while an empty list deletes
            // only A.
            if (ids.isNotEmpty()) {
                realm.where(ToDoItem::class.java)
                    .equalTo(ToDoItem.PUBLIC, true)
                    .isNull(inspectionResultsDate)
                    .not().`in`(ToDoItem.ID, ids)
                    .findAll()
                    .forEach { item -> item.deleteFromRealmCascade() }
            } else {
                realm.where(ToDoItem::class.java)
                    .equalTo(ToDoItem.PUBLIC, true)
                    .isNull(inspectionResultsDate)
                    .findAll()
                    .forEach { item -> item.deleteFromRealmCascade() }
            }
        }

        // Runs even without a current user; a repeated id in the list is copied on first sight and
        // updated on the second.
        for (item in items) {
            val localInspection = realm.where(ToDoItem::class.java)
                .equalTo(ToDoItem.ID, item.id)
                .findFirst()

            if (localInspection != null) {
                localInspection.updateInspection(item)
            } else {
                realm.copyToRealm(item)
            }
        }
    }
}
