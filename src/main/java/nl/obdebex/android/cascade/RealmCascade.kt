/*
 * Deletes Realm objects together with what they own.
 */
package nl.obdebex.android.cascade

import io.realm.RealmList
import io.realm.RealmObject

fun <U> RealmList<U>.deleteAllFromRealmCascade() where U : RealmObject, U : CascadeDeletable
{
    val iterator = iterator()
    while (iterator.hasNext()) {
        iterator.next().deleteCascade()
    }
    deleteAllFromRealm()
}

fun <T> T.deleteFromRealmCascade() where T : RealmObject, T : CascadeDeletable
{
    // What the object owns goes first, since a Realm object that has been deleted can no longer be
    // read to find it.
    deleteCascade()

    deleteFromRealm()
}
