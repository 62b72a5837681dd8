package nl.obdebex.android.repository

import io.realm.Realm
import nl.obdebex.android.cascade.deleteFromRealmCascade
import nl.obdebex.android.model.objects.ToDoItem

internal class SyncToDoItemsTransaction(private val items: List<ToDoItem>) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // Insert the inspections sent from the server to the database.
        Model.currentUser?.let {
            // Delete all the ToDoItems that aren't submitted inspections.
            val submittedInspections = items
                .filter { it.inspection != null }

            val ids = submittedInspections
                .map { it.id }
                .toTypedArray()

            // E.g. remote X with inspection and Y without gives ids [X]; local public X and Z
            // leave X and delete Z, and if no remote item has an inspection every public entry is
            // deleted.
            if (ids.isNotEmpty()) {
                it.inspections
                    .where()
                    .equalTo(ToDoItem.PUBLIC, true)
                    .not().`in`(ToDoItem.ID, ids)
                    .findAll()
                    .forEach { item -> item.deleteFromRealmCascade() }
            } else {
                it.inspections
                    .where()
                    .equalTo(ToDoItem.PUBLIC, true)
                    .findAll()
                    .forEach { item -> item.deleteFromRealmCascade() }
            }

            // Update existing local submitted inspections or insert new ones from server otherwise
            for (remoteInspection in submittedInspections) {
                // Matches only against items linked in the user's inspections list, scanning it in
                // memory by id.
                val localInspection = it.inspections.filter { item -> item.id == remoteInspection.id }.firstOrNull()

                if (localInspection != null) {
                    localInspection.updateInspection(remoteInspection)
                } else {
                    // The managed copy returned here is what gets linked, so both lists point at
                    // the same stored object.
                    val item = realm.copyToRealm(remoteInspection)
                    it.inspections.add(item)
                    it.toDoItems.add(item)
                }
            }
        }
    }
}
