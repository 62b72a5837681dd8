package nl.obdebex.android.repository

import io.realm.Realm
import io.realm.RealmResults
import nl.obdebex.android.model.objects.Project

/**
 * Copies the ids held in the reference onto the project.
 */
internal class CopyProjectIdsTransaction(private val project: Project, private val realmList: RealmResults<*>, private val ref: Project, private val unusedRealm: Realm) : Realm.Transaction {
    override fun execute(realm: Realm) {
        project.id = ref.id
        project.externalId = ref.externalId
    }
}
