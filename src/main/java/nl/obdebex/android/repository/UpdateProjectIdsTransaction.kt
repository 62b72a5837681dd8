/*
 * Realm transaction that moves a project to new ids: inspection results pointing at the old
 * project's id are repointed to the new id, then the old project takes the new id and external id.
 */
package nl.obdebex.android.repository

import io.realm.Realm
import io.realm.RealmResults
import nl.obdebex.android.model.objects.Project
import nl.obdebex.android.model.objects.inspection.InspectionResults

internal class UpdateProjectIdsTransaction(private val newProject: Project, private val oldProject: Project, private val localProjects: RealmResults<*>, private val matchingProject: Project, private val targetRealm: Realm) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // Reads all results from targetRealm rather than the transaction's realm and filters them
        // in memory.
        val results = targetRealm.where(InspectionResults::class.java).findAll()

        results
                .filter { it.projectId == oldProject.id }
                .forEach { it.projectId = newProject.id }

        // Must come after the repointing, because the filter compares against oldProject.id, which
        // this line overwrites.
        oldProject.id = newProject.id
        oldProject.externalId = newProject.externalId
    }
}
