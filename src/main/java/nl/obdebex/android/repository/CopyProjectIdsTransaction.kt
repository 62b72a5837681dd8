package nl.obdebex.android.repository

import io.realm.Realm
import io.realm.j0
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref
import nl.obdebex.android.model.objects.Project

/**
 * Copies the ids held in the reference onto the project.
 */
internal class CopyProjectIdsTransaction(private val project: Project, private val realmList: j0<*>, private val ref: Ref.ObjectRef<Project>, private val unusedRealm: Realm, private val continuation: Continuation<*>) : Realm.Transaction {
    override fun execute(realm: Realm) {
        project.id = ref.element.id
        project.externalId = ref.element.externalId
    }
}
