/*
 * Retrofit callback for a project request: a project in the response body is stored and passed to
 * the callback; on failure or an empty response the locally built project is stored and passed on
 * instead.
 */
package nl.obdebex.android.repository

import io.realm.Realm
import nl.obdebex.android.model.objects.Project
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ProjectResponseCallback(private val realm: Realm, private val project: Project, private val callback: (Project) -> Unit) : Callback<Project> {
    override fun onFailure(call: Call<Project>, t: Throwable?) {
        realm.executeTransaction { it.copyToRealm(project) }
        callback(project)
    }

    override fun onResponse(call: Call<Project>, response: Response<Project>?) {
        response?.body()?.let {
            realm.executeTransaction(InsertProjectTransaction(it))
            callback(it)
        } ?: run {
            // A missing response or body is handled as a failure with no throwable, so each call
            // reaches the callback exactly once.
            onFailure(call, null)
        }
    }
}
