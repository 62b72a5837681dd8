package nl.obdebex.android.repository

import android.util.Log

import io.realm.Realm
import io.realm.u0.b

import kotlinx.coroutines.CoroutineScope

import nl.obdebex.android.cascade.deleteAllFromRealmCascade
import nl.obdebex.android.cascade.deleteFromRealmCascade
import nl.obdebex.android.model.objects.IncidentCause
import nl.obdebex.android.model.objects.ToDoItem
import nl.obdebex.android.model.objects.User
import nl.obdebex.android.model.objects.help.FAQ
import nl.obdebex.android.model.objects.help.FAQCategory
import nl.obdebex.android.model.objects.inspection.InspectionResults
import nl.obdebex.android.model.objects.toolbox.ToolboxResults

object Model {

    private suspend fun CoroutineScope.runSync() {
        // Each step only runs when the previous one succeeded
        run steps@{
            Log.e("SYNC", "GET STATUS")
            if (!fetchStatus()) {
                return@steps
            }
            Log.e("SYNC", "LOAD HELP")
            if (!loadHelp()) {
                return@steps
            }
            Log.e("SYNC", "LOAD CURRENT USER")
            if (!loadCurrentUser()) {
                return@steps
            }
            Log.e("SYNC", "LOAD EMPLOYEES")
            if (!loadEmployees()) {
                return@steps
            }
            Log.e("SYNC", "LOAD PROJECTS")
            if (!loadProjects()) {
                return@steps
            }
            Log.e("SYNC", "SEND PROJECTS")
            if (!sendProjects()) {
                return@steps
            }
            Log.e("SYNC", "SEND PHOTOS")
            if (!sendPhotos()) {
                return@steps
            }
            Log.e("SYNC", "SEND TOOLBOXRESULTS")
            if (!sendToolboxResults()) {
                return@steps
            }
            Log.e("SYNC", "SEND INSPECTIONRESULTS")
            if (!sendInspectionResults()) {
                return@steps
            }
            Log.e("SYNC", "LOAD TOOLBOXES")
            if (!loadToolboxes()) {
                return@steps
            }
            Log.e("SYNC", "LOAD PUBLIC INSPECTIONS")
            if(!loadPublicInspections()){
                return@steps
            }
            Log.e("SYNC", "LOAD INSPECTIONS")
            if (!loadInspections()) {
                return@steps
            }
            Log.e("SYNC", "SEND INCIDENTS")
            if (!sendIncidents()) {
                return@steps
            }
            Log.e("SYNC", "LOAD INCIDENTS")
            if (!loadIncidents()) {
                return@steps
            }
            Log.e("SYNC", "LOAD INCIDENT TYPES")
            if (!loadIncidentTypes()) {
                return@steps
            }
            Log.e("SYNC", "LOAD INCIDENT CAUSES")
            if (!loadIncidentCauses()) {
                return@steps
            }
            Log.e("SYNC", "SYNC SUCCESS")
        }

        // Runs whether the steps finished or stopped early, so a failed step never leaves syncing
        // stuck at true.
        syncing = false
        Log.e("SYNC", "DONE SYNCING")
        // A sync requested while this one ran is started now, once, rather than in parallel with
        // it.
        if (syncPending) {
            syncPending = false
            // syncPending is cleared first so this new run starts with no request queued.
            startSync()
        }
    }

    private class SyncToolboxesTransaction(val toolboxes: List<ToDoItem>): Realm.Transaction {
        override fun execute(realm: Realm) {
            // Without a current user there is nothing to attach toolboxes to, so the transaction
            // does nothing.
            val user = currentUser ?: return
            // Only items that carry a toolbox are kept, removed and re-added below; the rest of
            // the list is ignored.
            val assignedToolboxes = toolboxes.filter { it.toolbox != null }
            val toolboxAssignIds = assignedToolboxes.map { it.id }.toTypedArray()
            // With no assigned ids the query has nothing to match, so every toolbox of the user is
            // removed instead.
            if (toolboxAssignIds.isNotEmpty()) {
                val toolboxQuery = user.toolboxes.J()?.D()
                toolboxQuery?.b(ToDoItem.ID, toolboxAssignIds)?.findAll()?.forEach { it.deleteCascade() }
            } else {
                user.toolboxes.deleteAllFromRealmCascade()
            }
            assignedToolboxes.forEach {
                val existingToolboxes = user.toolboxes.filter { toolbox -> toolbox.id == it.id }
                if (existingToolboxes.count() > 0) {
                    var updateList = true
                    existingToolboxes.forEach { existingToolbox ->
                        if ((existingToolbox.assignId == it.assignId && existingToolbox.assignId != "")
                                || existingToolbox.assignId == ""
                        ) {
                            existingToolbox.updateToolbox(it)
                            updateList = false
                        }
                    }
                    // No existing item with this id could take the update, so a new one is added
                    // next to the others with the same id.
                    if (updateList) {
                        Realm.getDefaultInstance()?.let { defaultRealm ->
                            val it1 = defaultRealm.X(it)
                            // The same copy goes into both lists, so a toolbox also shows up as a
                            // to-do item.
                            user.toolboxes.add(it1)
                            user.toDoItems.add(it1)
                        }
                    }
                } else {
                    Realm.getDefaultInstance()?.let { defaultRealm ->
                        val it1 = defaultRealm.X(it)
                        user.toolboxes.add(it1)
                        user.toDoItems.add(it1)
                    }
                }
            }
        }
    }

    private class ProcessInspectionResultsTransaction(val results: InspectionResults): Realm.Transaction {
        override fun execute(realm: Realm) {
            // After the results are sent they are removed together with their child objects.
            results.deleteFromRealmCascade()
        }
    }

    private class ResetInspectionResultsTransaction(val results: InspectionResults): Realm.Transaction {
        override fun execute(realm: Realm) {
            // Clearing complete and date puts the results back into an unfinished state.
            results.complete = false
            results.date = null
        }
    }

    private class ResetToolboxResultsTransaction(val results: ToolboxResults): Realm.Transaction {
        override fun execute(realm: Realm) {
            results.modified = false
        }
    }

    private class ReplaceFaqCategoriesTransaction(val faq: FAQ): Realm.Transaction {
        override fun execute(realm: Realm) {
            // All FAQ categories are removed before the new set is written, so nothing stale from
            // earlier loads stays behind.
            realm.v0(FAQCategory::class.java)
            faq.faq.forEach { realm.X(it) }
        }
    }

    private class SaveCurrentUserTransaction(val user: User): Realm.Transaction {
        override fun execute(realm: Realm) {
            // Every other stored user is marked not current, so at most one user stays current.
            realm.where(User::class.java).findAll().forEach {
                if (it.id != user.id) {
                    it.current = false
                }
            }
            user.current = true

            (realm.where(User::class.java).n(User.ID, user.id).v() as User?)?.update(user)
                    ?: realm.X(user)
        }
    }

    private class ReplaceIncidentCausesTransaction(val causes: List<IncidentCause>) : Realm.Transaction {
        override fun execute(realm: Realm) {
            // The full set of causes is replaced, so causes missing from the new list are gone
            // afterwards.
            realm.v0(IncidentCause::class.java)
            causes.forEach {
                realm.X(it)
            }
        }
    }
}
