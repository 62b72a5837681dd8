/*
 * Realm transaction that copies a project into the realm; ProjectResponseCallback runs it with a
 * project received from the server.
 */
package nl.obdebex.android.repository

import io.realm.Realm
import nl.obdebex.android.model.objects.Project

internal class InsertProjectTransaction(private val project: Project) : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.copyToRealm(project)
    }
}
