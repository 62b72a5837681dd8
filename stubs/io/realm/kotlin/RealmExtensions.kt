// In-memory stand-in for Realm Java's Kotlin extensions, written for this project.
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery

inline fun <reified T : RealmModel> Realm.where(): RealmQuery<T> = this.where(T::class.java)

inline fun <reified T : RealmModel> Realm.createObject(): T = this.createObject(T::class.java)

fun <T : RealmModel> RealmQuery<T>.oneOf(propertyName: String, value: Array<out String?>): RealmQuery<T> =
    this.`in`(propertyName, value)
