/*
 * Realm transaction that gives one project the identity of another by writing the matching
 * project's ids onto it.
 */
package nl.obdebex.android.repository

import io.realm.Realm
import io.realm.RealmResults
import nl.obdebex.android.model.objects.Project

/**
 * Copies the ids of the matching project onto the project.
 */
internal class CopyProjectIdsTransaction(private val project: Project, private val localProjects: RealmResults<*>, private val matchingProject: Project, private val unusedRealm: Realm) : Realm.Transaction {
    override fun execute(realm: Realm) {
        // Both ids are copied together so local and server references agree; a managed project can
        // only be changed inside this write.
        project.id = matchingProject.id
        project.externalId = matchingProject.externalId
    }
}
