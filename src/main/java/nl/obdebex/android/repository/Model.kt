/*
 * Keeps a local Realm database in step with a REST API and holds the app's login token. `init`
 * must run first: it sets crash reporting, configures Realm and publishes any stored bearer token
 * on `tokenSubject`, which `login`, `SaveTokenCallback` and `logout` later update. `startSync`,
 * `syncIfIdle`, `syncAll` and `runSync` run coroutines on `GlobalScope`; the `send*` steps post
 * locally changed rows and the `load*` steps fetch server data and replace local rows through the
 * nested `Realm.Transaction` classes. The `realmReady`, `syncing` and `syncPending` flags let one
 * sync run at a time and replay a request made while busy or before Realm was ready.
 * `statusSubject` carries the last server status and `uploadSubject` signals photos the server
 * refused.
 */
package nl.obdebex.android.repository

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import io.realm.Realm

import nl.obdebex.android.R
import nl.obdebex.android.cascade.deleteAllFromRealmCascade
import nl.obdebex.android.cascade.deleteFromRealmCascade
import nl.obdebex.android.model.objects.Employee
import nl.obdebex.android.model.objects.IncidentType
import nl.obdebex.android.model.objects.Incident
import nl.obdebex.android.model.objects.LoginObject
import nl.obdebex.android.model.objects.Project
import nl.obdebex.android.model.objects.ToDoItem
import nl.obdebex.android.model.objects.User

import retrofit2.HttpException
import android.content.pm.ApplicationInfo
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import common.crash.reporting.CrashlyticsUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.realm.RealmConfiguration
import io.realm.RealmResults
import io.realm.kotlin.where
import nl.obdebex.android.network.ApiClient
import nl.obdebex.android.model.objects.Photo
import nl.obdebex.android.model.objects.Status
import nl.obdebex.android.model.objects.inspection.Inspection
import nl.obdebex.android.model.objects.inspection.InspectionResults
import nl.obdebex.android.model.objects.toolbox.Toolbox
import nl.obdebex.android.model.objects.toolbox.ToolboxResults
import nl.obdebex.android.util.ImageCompressor
import nl.obdebex.android.util.getMetaData
import nl.obdebex.android.util.unmanagedObject
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import ru.gildor.coroutines.retrofit.awaitResponse
import ru.gildor.coroutines.retrofit.awaitResult
import ru.gildor.coroutines.retrofit.getOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import nl.obdebex.android.cascade.RealmMigration
import java.io.File
import kotlinx.coroutines.CoroutineScope
import nl.obdebex.android.model.objects.IncidentCause
import nl.obdebex.android.model.objects.help.FAQ
import nl.obdebex.android.model.objects.help.FAQCategory

object Model {
    /**
     * Maps a failed login to `onError`. A 403 or 406 shows a dialog and calls `onError(false)`
     * only when the user taps the button. Every other HTTP code and every non-HTTP error calls
     * `onError(true)` at once. The stack trace is printed in all cases.
     */
    class LoginErrorHandler internal constructor(
        private val context: Context,
        private val onSuccess: () -> Unit,
        private val onError: (Boolean) -> Unit
    ): (Throwable) -> Unit {
        override fun invoke(throwable: Throwable) {
            if (throwable is HttpException) {
                if (throwable.code() == 403) {
                    val alertDialog = AlertDialog.Builder(context)
                        .create()
                    alertDialog.setMessage(context.getString(R.string.account_disabled))
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.i_understand),
                        { dialog: DialogInterface, which: Int ->
                            onError(false)
                            dialog.dismiss()
                        })
                    alertDialog.show()
                } else if (throwable.code() == 406) {
                    val alertDialog = AlertDialog.Builder(context)
                        .create()
                    alertDialog.setMessage(context.getString(R.string.account_wrong_whitelabel_app))
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.i_understand),
                        { dialog: DialogInterface, which: Int ->
                            onError(false)
                            dialog.dismiss()
                        })
                    alertDialog.show()
                } else {
                    onError(true)
                }
            } else {
                onError(true)
            }
            throwable.printStackTrace()
        }
    }

    /**
     * Success handler for login. A non-null `access_token` is saved under "bearer_token" in the
     * private "shared_prefs" file, then emitted on `tokenSubject`, then `onSuccess` runs. A null
     * token calls `onError(true)` and stores nothing.
     */
    class SaveTokenCallback constructor(
        private val context: Context,
        private val onSuccess: () -> Unit,
        private val onError: (Boolean) -> Unit
    ): (LoginObject) -> Unit {
        fun handleLogin(result: LoginObject) {
            if (result.access_token != null) {
                // Uses the same file and key that `init` reads, so the token survives an app
                // restart.
                context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)?.edit()?.putString("bearer_token", result.access_token)?.apply()
                tokenSubject.onNext(result.access_token)
                onSuccess()
            } else {
                onError(true)
            }
        }

        override fun invoke(result: LoginObject) {
            handleLogin(result)
        }
    }

    /**
     * Deletes every `Employee` row before copying the new list, so employees missing from the
     * server list disappear. An empty list leaves the table empty.
     */
    class ReplaceEmployeesTransaction constructor(private val employees: MutableList<Employee>): Realm.Transaction {
        override fun execute(realm: Realm) {
            realm.where(Employee::class.java).findAll().deleteAllFromRealm()
            realm.copyToRealm(employees)
        }
    }

    /**
     * A do-nothing callback for parameters that need a `() -> Unit`.
     */
    object EmptyAction: () -> Unit {
        override fun invoke() {

        }
    }

    /**
     * A callback that takes a Boolean and discards it; `invoke` only forwards to the empty
     * `onResult`.
     */
    object IgnoreBooleanCallback: (Boolean) -> Unit {
        fun onResult(result: Boolean) {}

        override fun invoke(result: Boolean) {
            onResult(result)
        }
    }

    /**
     * Sets `current` to false on every `User` and keeps the rows, so `getCurrentUser` returns null
     * afterwards.
     */
    object ClearCurrentUserTransaction: Realm.Transaction {
        override fun execute(realm: Realm) {
            val realmResults = realm
                .where(User::class.java)
                .findAll()
            for (user in realmResults) {
                user.current = false
            }
        }
    }

    // Removes the stored projects that have an external id and stores the given projects
    class SyncProjectsTransaction(
        private val targetRealm: Realm,
        private val projects: List<Project>
    ): Realm.Transaction {
        /**
         * The filter runs in Kotlin after `findAll`, and only projects with an `externalId` are
         * deleted, so projects created locally and not yet sent survive a reload. The copy goes
         * through `targetRealm`; `loadProjects` passes the same instance whose transaction runs
         * this, so the delete and the copy commit together.
         */
        override fun execute(realm: Realm) {
            val dbProjects = realm.where(Project::class.java).findAll()
                .filter {
                    it.externalId != null
                }
            for (dbProject in dbProjects) {
               dbProject.deleteFromRealmCascade()
            }
            targetRealm.copyToRealm(projects)
        }
    }

    /**
     * Empties the `IncidentType` table and copies the new types in one at a time, all inside one
     * transaction.
     */
    class ReplaceIncidentTypesTransaction constructor(private val types: MutableList<IncidentType>):
        Realm.Transaction {
        override fun execute(realm: Realm) {
            realm.delete(IncidentType::class.java)
            types.forEach {
                realm.copyToRealm(it)
            }
        }
    }

    /**
     * Clears the incident's `modified` flag so `sendIncidents` stops selecting it. Like any change
     * to a managed Realm object, it must run inside a transaction on the incident's own Realm
     * thread.
     */
    class ResetIncidentModifiedTransaction constructor(private val incident: Incident): Realm.Transaction {
        override fun execute(realm: Realm) {
            incident.modified = false
        }

    }

    /**
     * Clears `complete` on the item's inspection results. A null item, inspection or results
     * changes nothing.
     */
    class ResetInspectionTransaction constructor(
        private val todoResults: RealmResults<ToDoItem>,
        private val item: ToDoItem?
    ): Realm.Transaction {
        override fun execute(realm: Realm) {
            if (item != null) {
                item.inspection?.results?.complete = false
            }
        }

    }

    /**
     * Looks up `currentUser` again through a fresh query, cascade-deletes that user's incidents
     * and then adds the server list. With no current user both steps are skipped and
     * `newIncidents` are not stored.
     */
    class ReplaceUserIncidentsTransaction constructor(private val newIncidents: List<Incident>) :
        Realm.Transaction {
        override fun execute(realm: Realm) {
            if (currentUser != null) {
                currentUser?.incidents?.deleteAllFromRealmCascade()
            }

            if (currentUser != null) {
                currentUser?.incidents?.addAll(newIncidents)
            }
        }
    }

    /**
     * Set only by `initRealm`; until then `startSync` only marks a sync as pending.
     */
    private var realmReady = false
    /**
     * Marks a sync requested while one was running or before Realm was ready. Several requests
     * collapse into one replay when the blocking condition ends.
     */
    private var syncPending = false
    /**
     * Guards `startSync` and `syncIfIdle` against overlapping runs. It is cleared at the end of
     * each sync coroutine, and `setSyncing` lets other code in the module change it.
     */
    private var syncing = false
    var currentIncident: Incident? = null

    /**
     * A `BehaviorSubject`, so a late subscriber still receives the last status from `fetchStatus`.
     */
    val statusSubject: BehaviorSubject<Status>

    /**
     * `init` always emits exactly one value here, so subscribers get a token state right after
     * startup. `logout` and an `init` with no stored token emit an empty string.
     */
    val tokenSubject: BehaviorSubject<String>
    /**
     * A `PublishSubject` that emits true when `sendPhotos` finds or marks a refused photo. Only
     * subscribers present at that moment receive it.
     */
    val uploadSubject: PublishSubject<Boolean>

    init {
        this.tokenSubject = BehaviorSubject.create()
        this.statusSubject = BehaviorSubject.create()
        this.uploadSubject = PublishSubject.create()
    }

    internal fun setSyncing(value: Boolean) {
        syncing = value
    }

    /**
     * Tests the `FLAG_DEBUGGABLE` bit of the application flags. A debuggable build turns
     * Crashlytics collection off, any other build turns it on.
     */
    private fun initCrashlytics(context: Context) {
        // Enable Crashlytics for release builds, disable when debugging
        val debug = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        if (debug) {
            Log.d("Model", "Skip init Crashlytics")
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false)
        } else {
            Log.d("Model", "Init Crashlytics")
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        }


    }

    /**
     * `Realm.init` must come before the configuration is set and before any `getDefaultInstance`
     * call.
     */
    private fun initStorage(context: Context) {
        Realm.init(context)
        initRealm()
    }

    /**
     * Schema version 44 with `RealmMigration` lets the database file created by an older schema be
     * migrated when it is opened. Only after the default configuration is set is `realmReady`
     * raised.
     */
    private fun initRealm() {
        val config = RealmConfiguration.Builder()
                .schemaVersion(44)
                .migration(RealmMigration())
                .build()
        Realm.setDefaultConfiguration(config)
        realmReady = true
        // Replays a `startSync` call that arrived before storage was ready.
        if (syncPending) {
            syncPending = false
            startSync()
        }
    }

    /**
     * Local data is kept; only the current-user marks are cleared. The token is overwritten with
     * an empty string rather than removed, and `tokenSubject` is told last, after the database and
     * preferences are updated.
     */
    fun logout(context: Context) {
        // Clean DB
        val realm = Realm.getDefaultInstance()
        realm?.executeTransaction(ClearCurrentUserTransaction)

        CrashlyticsUtils.removeIdentifier(context)

        // Remove shared pref token
        val preferences = context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)
        preferences?.edit()
                ?.putString("bearer_token", "")
                ?.apply()

        tokenSubject.onNext("")
    }

    /**
     * Crash reporting and Realm are set up before the token is read, so a sync triggered by a
     * token observer finds Realm ready. A missing key and a stored empty string both emit "".
     */
    fun init(context: Context) {
        initCrashlytics(context)
        initStorage(context)
        val preferences = context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)
        val storedToken = preferences?.getString("bearer_token", "")
        if (storedToken != null && storedToken != "") {
            tokenSubject.onNext(storedToken)
        } else {
            tokenSubject.onNext("")
        }
    }

    /**
     * Opens the default Realm on the calling thread, so the returned user can only be used on that
     * thread. Returns the first user flagged current, or null after `logout` or before any
     * `loadCurrentUser`.
     */
    fun getCurrentUser(): User? {
        val realm = Realm.getDefaultInstance()
        return realm?.where(User::class.java)?.equalTo(User.ISCURRENT, true)?.findFirst()
    }

    // The same user, read as a property
    val currentUser: User?
        @JvmName("currentUser") get() = getCurrentUser()

    /**
     * Returns live results sorted ascending by last name; they change as the `Employee` table is
     * replaced.
     */
    fun getEmployees(): RealmResults<Employee>? {
        val realm = Realm.getDefaultInstance()
        return realm?.where(Employee::class.java)?.findAll()?.sort(Employee.LASTNAME)
    }

    /**
     * Marks the photo invalid in its own transaction, then notifies `uploadSubject`.
     */
    private fun photoInvalid(realm: Realm, photo: Photo) {
        realm.executeTransaction(InvalidatePhotoTransaction(photo))
        uploadSubject.onNext(true)
    }

    /**
     * Runs only the download steps, with no uploads. `callback` always runs, even when the status
     * or user request fails, and it runs on a `Dispatchers.Default` thread, not the main thread.
     */
    fun syncAll(callback: () -> Unit) {
        GlobalScope.launch(Dispatchers.Default) {
            // `&&` short-circuits: if the status fails or demands a mandatory update, the user is
            // not loaded either and nothing else runs.
            if (fetchStatus() && loadCurrentUser()) {
                loadProjects()
                loadToolboxes()
                loadInspections()
                loadPublicInspections()
                loadIncidents()
                loadIncidentTypes()
                loadIncidentCauses()
                loadEmployees()
                loadHelp()
            }
            callback()
        }
    }

    /**
     * Runs only the upload steps. It ignores `realmReady` and `syncPending`, and a call made while
     * a sync is running is dropped rather than queued, unlike `startSync`.
     */
    fun syncIfIdle() {
        if (!syncing) {
            syncing = true
            GlobalScope.launch(Dispatchers.Default) {
                // Projects are sent first, so projects created offline can already have server ids
                // when inspection results are later checked against projects.
                sendProjects()
                sendPhotos()
                sendIncidents()
                sendInspectionResults()
                sendToolboxResults()
                syncing = false
            }
        }
    }

    /*
     STARTING SYNC
     */

    fun startSync() {
        // Runs only once Realm is configured and no sync is running; otherwise it sets
        // `syncPending` for a later replay.
        if (realmReady && !syncing) {
            syncing = true
            GlobalScope.launch(Dispatchers.Default) {
                // A failed status request or a mandatory update skips the whole exchange. Uploads
                // come before downloads because the load transactions replace local rows, for
                // example `ReplaceUserIncidentsTransaction` deletes the user's incidents, and
                // unsent edits would otherwise be lost.
                if (fetchStatus()) {
                    sendProjects()
                    sendPhotos()
                    sendIncidents()
                    sendInspectionResults()
                    sendToolboxResults()
                    loadCurrentUser()
                    loadProjects()
                    loadToolboxes()
                    loadInspections()
                    loadPublicInspections()
                    loadIncidents()
                    loadIncidentTypes()
                    loadIncidentCauses()
                    loadEmployees()
                    loadHelp()
                }
                syncing = false
                // A sync was requested while this one was running
                if (syncPending) {
                    syncPending = false
                    // `syncing` is already false here, so this call starts a new coroutine instead
                    // of queueing again.
                    startSync()
                }
            }
        } else {
            syncPending = true
        }
    }

    // Upload Incident(s)
    private suspend fun sendIncidents(): Boolean {
        // Ends false if any incident failed. It is true when there is nothing to send, including
        // when there is no Realm, no current user or no incident list.
        var success = true

        val currentRealm = Realm.getDefaultInstance() ?: return success

        val currentUser = getCurrentUser() ?: return success

        val currentUserIncidents = currentUser.incidents ?: return success

        // Only incidents that are both modified and complete are posted; drafts stay local.
        val relevantIncidents = currentUserIncidents.where()
                ?.equalTo(Incident.ISMODIFIED, true)
                ?.equalTo(Incident.ISCOMPLETE, true)
                ?.findAll() ?: return success

        for (incident in relevantIncidents) {
            try {
                val response = ApiClient.api.postIncident(incident.unmanagedObject()).awaitResponse()

                // An incident that is no longer valid in Realm after the await (deleted, or its
                // Realm closed) counts as a failure and is left untouched.
                if (!response.isSuccessful || !incident.isValid) {
                    success = false
                } else {
                    Realm.getDefaultInstance()?.let {
                        // Clearing `modified` keeps the incident from being posted again on the
                        // next sync. A failed incident stays modified and is retried.
                        it.executeTransaction(ResetIncidentModifiedTransaction(incident))
                    }
                }
            } catch (throwable: Throwable) {
                // The error is logged and the loop goes on with the next incident, so one failure
                // does not block the others.
                Log.e("VVMODEL", "Something went wrong sending incidents: $throwable")
                success = false
            }

        }
        return success
    }

    /**
     * Works in three passes: it posts the current user's complete and modified private results,
     * links incomplete modified results to server projects, and posts complete and modified public
     * results. It returns false if any post failed or threw.
     */
    private suspend fun sendInspectionResults(): Boolean {
        var success = true

        val realm = Realm.getDefaultInstance()

        // Builds linked-field query paths of the form "a.b.c" from the model constants, so the
        // query filters to-do items by fields of their inspection's results.
        val toSync = String.format("%s.%s.%s", ToDoItem.INSPECTION, Inspection.RESULTS, InspectionResults.ISMODIFIED)
        val complete = String.format("%s.%s.%s", ToDoItem.INSPECTION, Inspection.RESULTS, InspectionResults.ISCOMPLETE)

        if (realm != null) {
            val user = getCurrentUser()
            val privateInspections = user?.inspections
                    ?.where()
                    ?.equalTo(toSync, true)
                    ?.equalTo(complete, true)
                    ?.findAll()

            // Items without an inspection are skipped. Successful posts clear `modified`, while
            // failures keep it so the item is retried.
            privateInspections?.filter {
                it.inspection != null
            }?.forEach { item ->
                Log.i("toDOItem", item.toString())
                val results = item.inspection?.results ?: return@forEach
                try {
                    val response = ApiClient.api.postInspectionResults(item.id, results.unmanagedObject()).awaitResponse()

                    if (!response.isSuccessful || !results.isValid) {
                        success = false
                    } else {
                        Realm.getDefaultInstance()?.let { realm ->
                            realm.executeTransaction(MarkResultsUnmodifiedTransaction(results))
                        }
                    }
                } catch (e: Throwable) {
                    success = false
                }
            }

            // Modified but incomplete inspections: link results whose project already has an external id
            val incompleteInspections = getCurrentUser()?.inspections
                    ?.where()
                    ?.equalTo(toSync, true)
                    ?.equalTo(complete, false)
                    ?.findAll()

            // For each incomplete item, every `Project` is scanned for one whose `id` equals
            // `results.projectId`. A project id that appears more than once can set both flags.
            incompleteInspections?.filter {
                it.inspection != null
            }?.forEach { item ->
                val projects = Realm.getDefaultInstance().where<Project>().findAll()
                val results = item.inspection?.results
                if (results != null && results.projectId != null) {
                    var hasExternalProject = false
                    var hasLocalProject = false
                    for (project in projects) {
                        if (project.id == results.projectId) {
                            if (project.externalId != null) {
                                hasExternalProject = true
                            } else {
                                hasLocalProject = true
                            }
                        }
                    }
                    if (hasExternalProject) {
                        // Example: `results.projectId` is "p1" and project "p1" has `externalId`
                        // "123"; `LinkInspectionProject` then sets the inspection's
                        // `projectNumber` to "123" and copies the name and client.
                        Realm.getDefaultInstance().executeTransaction(LinkInspectionProject(projects, item))
                    }
                    if (hasLocalProject) {
                        item.inspection?.results
                    }
                }
            }
        }

        // Public items are queried across the whole Realm, not through the current user. If the
        // query yields null the earlier result is returned as is.
        val publicInspections = Realm.getDefaultInstance()?.where(ToDoItem::class.java)
                ?.equalTo(ToDoItem.PUBLIC, true)
                ?.equalTo(toSync, true)
                ?.equalTo(complete, true)
                ?.findAll() ?: return success

        publicInspections.forEach { item ->
            val results = item.inspection?.results ?: return@forEach

            Log.i("result", results.toString())

            try {
                val response = ApiClient.api.postPublicInspectionResults(item.id, results.unmanagedObject()).awaitResponse()

                // On success `modified` is cleared. On failure `complete` and `date` are reset, so
                // the item no longer matches the `complete` filter and is not posted again until
                // it is completed anew; private results instead keep retrying.
                if (response.isSuccessful && results.isValid) {
                    Realm.getDefaultInstance()?.let {
                        it.executeTransaction(MarkResultsUnmodifiedTransaction(results))
                    }
                }
                else {
                    success = false
                    Realm.getDefaultInstance()?.let {
                        it.executeTransaction(ResetInspectionResultsTransaction(results))
                    }
                }
            } catch (e: Throwable) {
                success = false
            }
        }
        return success
    }

    /**
     * Posts the complete and modified toolbox results of the current user's toolboxes. It returns
     * true when there is nothing to send, and false if any post failed or threw; the remaining
     * items are still tried.
     */
    internal suspend fun sendToolboxResults(): Boolean {
        var success = true

        val toSync = String.format("%s.%s.%s", ToDoItem.TOOLBOX, Toolbox.RESULTS, ToolboxResults.ISMODIFIED)
        val complete = String.format("%s.%s.%s", ToDoItem.TOOLBOX, Toolbox.RESULTS, ToolboxResults.ISCOMPLETE)

        val realm = Realm.getDefaultInstance() ?: return success

        val currentUser = getCurrentUser() ?: return success

        val currentUserToolboxes = currentUser.toolboxes?.where() ?: return success

        val userToolboxes = currentUserToolboxes.equalTo(toSync, true)
                ?.equalTo(complete, true)
                ?.findAll() ?: return success

        userToolboxes.filter {
            it.toolbox != null
        }.forEach { item ->
            val results = item.toolbox?.results ?: return@forEach

            try {
                val assignId = item.assignId
                // A non-empty `assignId` sends the results to the assignment endpoint; otherwise
                // they go to the endpoint keyed by the item id.
                val response = if (assignId != ""){
                    ApiClient.api.postToolboxResultsForAssign(assignId, results.unmanagedObject()).awaitResponse()
                }else {
                    ApiClient.api.postToolboxResults(item.id, results.unmanagedObject()).awaitResponse()
                }

                if (response.isSuccessful && results.isValid) {
                    // `modified` is cleared only after a successful response with results still
                    // valid; failed items stay selected for the next sync.
                    Realm.getDefaultInstance()?.executeTransaction(ResetToolboxResultsTransaction(results))
                } else {
                    success = false
                }
            } catch (e: Throwable) {
                success = false
            }
        }
        return success
    }

    /**
     * Any invalid photo that still has a file blocks all uploads: `uploadSubject` is signalled and
     * false returned. Otherwise valid photos are uploaded one by one, and the first failure ends
     * the pass with false.
     */
    private suspend fun sendPhotos(): Boolean {
        val realm = Realm.getDefaultInstance() ?: return true

        val invalidPhoto = realm.where(Photo::class.java)
                .isNotEmpty(Photo.FILE)
                .equalTo(Photo.ISINVALID, true)
                .findFirst()
        if (invalidPhoto != null) {
            uploadSubject.onNext(true)
            return false
        }

        val photos = realm.where(Photo::class.java)
                .isNotEmpty(Photo.FILE)
                .equalTo(Photo.ISINVALID, false)
                .findAll() ?: return true

        for (photo in photos) {
            val file = File(photo.file)
            // The file returned by the compressor is the one uploaded and recorded by
            // `PhotoUploadTransaction`.
            val fileToSend = file.let {
                ImageCompressor.compressInPlace(it)
            }

            val requestBody = RequestBody.create(MediaType.parse("image/*"), fileToSend)
            val fileData = MultipartBody.Part
                    .createFormData("file", fileToSend.name, requestBody)
            try {
                val response = ApiClient.api.uploadPhoto(fileData).awaitResponse()
                // Success needs a 2xx response and a non-blank `id` in the body; the id, response
                // and sent file are then saved on the local photo and the loop moves to the next
                // photo.
                if (response.isSuccessful) {
                    // Save result on local photo
                    val uploadedId = response.body()?.id
                    if (!uploadedId.isNullOrBlank()) {
                        realm.executeTransaction(PhotoUploadTransaction(photo, response, fileToSend))
                        continue
                    }
                }
                // 400, 406, 413 and 415 mark the photo invalid, which also blocks later passes
                // through the check above. Other codes, such as 500 or a 200 with a blank id,
                // leave the photo for a retry. Either way this pass stops.
                when (response.code()) {
                    400, 406, 413, 415 -> photoInvalid(realm, photo)
                }
                return false
            } catch (e: Throwable) {
                // A thrown error stops the pass as well and leaves the photo unchanged for a
                // retry.
                return false
            }

        }
        return true
    }

    /**
     * `getOrNull` yields null for any failed request, which returns false and leaves local
     * projects untouched.
     */
    private suspend fun loadProjects(): Boolean {
        val result = ApiClient.api.getProjects().awaitResult()
        val projects = result.getOrNull()?.projects
        if (projects != null) {
            Realm.getDefaultInstance()?.let {
                it.executeTransaction(SyncProjectsTransaction(it, projects))
            }
            return true
        }
        return false
    }

    //Reuse a matching local project, otherwise post the project to the server
    fun submitProject(project: Project, onSuccess: (project: Project) -> Unit, onError: () -> Unit) {
        // Names and clients are compared in lowercase with the default locale, and two null values
        // count as equal. The loop does not stop at a match, so `onSuccess` runs once for each
        // matching project.
        val realm = Realm.getDefaultInstance()
        var proceed = true

        //Does a project with the same name and client exist locally
        realm.where<Project>()
                .findAll()
                .forEach {
                    val existingName = it.omschrijving?.toLowerCase()
                    val newName = project.omschrijving?.toLowerCase()
                    val existingClient = it.opdrachtgever?.toLowerCase()
                    val newClient = project.opdrachtgever?.toLowerCase()
                    if (existingName == newName &&
                            existingClient == newClient) {
                        proceed = false
                        onSuccess(it)
                    }
                }

        // The network post happens only when no local project matched. The response is handled
        // asynchronously through ProjectResponseCallback.
        if (proceed) {
            ApiClient.api.postProject(project).enqueue(ProjectResponseCallback(realm, project, onSuccess))
        }
    }

    /**
     * Gathers projects with an empty `ID` and projects with an empty `EXTERNAL_ID`, so a project
     * empty in both appears twice. Each one with a client and a description is either matched to
     * an existing project or posted. The first non-200 response or thrown error ends the pass with
     * false.
     */
    private suspend fun sendProjects(): Boolean {
        val realm = Realm.getDefaultInstance() ?: return true
        val localProjects = realm.where<Project>().findAll()
        // Starts as a fresh unmanaged `Project` and is replaced when a matching local project is
        // found.
        var matchingProject = Project()
        val pendingProjects = arrayListOf<Project?>()
        realm.where(Project::class.java)
                ?.isEmpty(Project.ID)
                ?.findAll()?.let {
                    pendingProjects.addAll(it)
                }
        realm.where(Project::class.java)
                ?.isEmpty(Project.EXTERNAL_ID)
                ?.findAll()?.let {
                    pendingProjects.addAll(it)
                }
        for (vvProject in pendingProjects) {
            // Projects without a client or description are skipped and do not change the result.
            if (vvProject?.opdrachtgever != null && vvProject.omschrijving != null) {
                var proceed = true
                localProjects.forEach {
                    val existingName = it.omschrijving?.toLowerCase()
                    val newName = vvProject.omschrijving?.toLowerCase()
                    val existingClient = it.opdrachtgever?.toLowerCase()
                    val newClient = vvProject.opdrachtgever?.toLowerCase()
                    if (existingName == newName &&
                            existingClient == newClient &&
                            it.id != vvProject.id &&
                            it.externalId != it.externalId) {
                        matchingProject = it
                        proceed = false
                    }
                }
                if (!proceed){
                    // The inspection results that point at this project's id are collected; the
                    // project ids are then copied through `CopyProjectIdsTransaction`.
                    val results = realm.where(InspectionResults::class.java)
                            .findAll()
                            .filter {  inspectionResults ->
                                inspectionResults.projectId == vvProject.id
                            }
                    for (result in results){
                            Realm.getDefaultInstance().executeTransaction(CopyProjectIdsTransaction(vvProject, localProjects, matchingProject, realm))
                    }
                }

                else {
                    try {
                        val response = ApiClient.api.postProject(vvProject.unmanagedObject()).awaitResponse()

                        // The body is applied only when Retrofit parsed one, which happens only
                        // for successful responses.
                        response.body()?.let {
                            realm.executeTransaction(UpdateProjectIdsTransaction(it, vvProject, localProjects, matchingProject, realm))
                        }

                        // Only 200 counts as success; any other code, even another 2xx, ends the
                        // pass.
                        if (response.code() != 200) {
                            return false
                        }
                    } catch (e: Throwable) {
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * A failed request returns false and keeps local toolboxes. Otherwise
     * `SyncToolboxesTransaction` merges the list into the current user's toolboxes.
     */
    private suspend fun loadToolboxes(): Boolean {
        val result = ApiClient.api.getAssignedToolboxes().awaitResult()
        val toolboxes = result.getOrNull()?.toolboxes
        if (toolboxes != null) {
            Realm.getDefaultInstance()?.executeTransaction(SyncToolboxesTransaction(toolboxes))
            return true
        }
        return false
    }

    /**
     * A body whose `inspections` is null still counts as success but changes nothing; only a
     * failed request returns false.
     */
    internal suspend fun loadInspections(): Boolean {
        val result = ApiClient.api.getAssignedInspections().awaitResult()
        val body = result.getOrNull()

        if (body != null) {
            body.inspections?.let {
                Realm.getDefaultInstance()?.executeTransaction(SyncToDoItemsTransaction(it))
            }
        } else {
            return false
        }

        return true
    }

    /**
     * Uses `websiteApi`, a different client from the other calls, and replaces all FAQ categories
     * when a body arrives.
     */
    suspend fun loadHelp(): Boolean  {
        val result = ApiClient.websiteApi.getHelp().awaitResult()
        val faq = result.getOrNull()
        if (faq != null) {
            Realm.getDefaultInstance()?.executeTransaction(ReplaceFaqCategoriesTransaction(faq))
            return true
        }else {
            return false
        }
    }

    /**
     * A failed request returns false and keeps the local incidents; a non-null list replaces the
     * current user's incidents.
     */
    private suspend fun loadIncidents(): Boolean  {
        val response = ApiClient.api.getIncidents().awaitResult()
        val newIncidents = response.getOrNull()?.incidents
        if (newIncidents != null) {
            Realm.getDefaultInstance()?.executeTransaction(ReplaceUserIncidentsTransaction(newIncidents))
        }
        else {
            return false
        }
        return true
    }

    /**
     * As with `loadInspections`, a body without `publicInspections` counts as success and changes
     * nothing.
     */
    internal suspend fun loadPublicInspections(): Boolean {
        val response = ApiClient.api.getPublicInspections().awaitResult()
        val body = response.getOrNull()
        if (body != null) {
            body.publicInspections?.let {
                Realm.getDefaultInstance().executeTransaction(SyncInspectionsTransaction(it))
            }
        }
        else {
            return false
        }

        return true
    }

    /**
     * The only loader wrapped in try/catch, so an error from the request or from the transaction
     * is logged and returned as false.
     */
    private suspend fun loadEmployees(): Boolean {
        try {
            val response = ApiClient.api.getEmployees().awaitResult()
            val newEmployees = response.getOrNull()?.employees
            if (newEmployees != null) {
                Realm.getDefaultInstance()?.executeTransaction(ReplaceEmployeesTransaction(newEmployees))
            }
            else {
                return false
            }
            return true
        }catch (t: Throwable){
            Log.e("VVMODEL", "Something went wrong in loadEmployees: $t")
            return false
        }
    }

    /**
     * A non-null list replaces every stored incident cause; a failed request returns false and
     * keeps them.
     */
    private suspend fun loadIncidentCauses(): Boolean {
        val response = ApiClient.api.getIncidentCauses().awaitResult()
        val newCauses = response.getOrNull()?.incidentCauses
        if (newCauses != null) {
            Realm.getDefaultInstance()?.executeTransaction(ReplaceIncidentCausesTransaction(newCauses))
        }
        else {
            return false
        }
        return true
    }

    /**
     * Same pattern as `loadIncidentCauses`, for incident types.
     */
    private suspend fun loadIncidentTypes(): Boolean {
        val response = ApiClient.api.getIncidentTypes().awaitResult()
        val newTypes = response.getOrNull()?.incidentTypes
        if (newTypes != null) {
            Realm.getDefaultInstance()?.executeTransaction(ReplaceIncidentTypesTransaction(newTypes))
        }
        else {
            return false
        }
        return true
    }

    /**
     * A received user is stored and made the only current user through
     * `SaveCurrentUserTransaction`.
     */
    private suspend fun loadCurrentUser(): Boolean {
        val response = ApiClient.api.getUser().awaitResult()
        val user = response.getOrNull()
        if (user != null) {
            Realm.getDefaultInstance()?.executeTransaction(SaveCurrentUserTransaction(user))
        }
        else {
            return false
        }
        return true
    }

    /**
     * A received status is always published. The result is true only when `mandatoryUpdate` is not
     * true, so null or false lets sync go on, and a failed request returns false without
     * publishing anything.
     */
    private suspend fun fetchStatus(): Boolean {
        val response = ApiClient.api.getStatus().awaitResult()
        val status = response.getOrNull()
        if (status != null) {
            statusSubject.onNext(status)
            return status.mandatoryUpdate != true
        }
        return false
    }

    /**
     * Login using the device specific aid or a PIN.
     *
     * @param context the context.
     * @param aid the device aid.
     */
    fun login(context: Context, aid: String? = null, pin: String? = null, onSuccess: () -> Unit = {}, onFail: (Boolean) -> Unit = {}) {
        val observable = when {
            // The aid takes precedence when both aid and pin are given. With neither, nothing is
            // requested and neither callback is called.
            aid != null -> ApiClient.api.loginWithAid(aid, context.getMetaData("nl.obdebex.android.api.APP_SECRET") ?: "")
            // The app secret is read from manifest metadata; when it is missing an empty string is
            // sent.
            pin != null -> ApiClient.api.login(pin, context.getMetaData("nl.obdebex.android.api.APP_SECRET") ?: "")
            else -> null
        }
        observable?.let {
            // The request runs on the IO scheduler and the handlers run on the main thread, which
            // `LoginErrorHandler` needs in order to show its dialogs.
            it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onNext = SaveTokenCallback(context, onSuccess, onFail),
                            onError = LoginErrorHandler(context, onSuccess, onFail))
        }
    }


    /**
     * Runs the whole exchange in a fixed order and stops at the first false step. Unlike
     * `startSync`, it loads projects before sending them; `SyncProjectsTransaction` keeps projects
     * that have no `externalId`, so unsent local projects survive that reload.
     */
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

        // Reached both after a full run and after an early stop, so `syncing` is always cleared
        // and any pending request is replayed.
        syncing = false
        Log.e("SYNC", "DONE SYNCING")
        if (syncPending) {
            syncPending = false
            startSync()
        }
    }

    private class SyncToolboxesTransaction(val toolboxes: List<ToDoItem>): Realm.Transaction {
        override fun execute(realm: Realm) {
            val user = currentUser ?: return
            val assignedToolboxes = toolboxes.filter { it.toolbox != null }
            val toolboxAssignIds = assignedToolboxes.map { it.id }.toTypedArray()
            if (toolboxAssignIds.isNotEmpty()) {
                // `not().in()` selects the local items not in the server list. Example: local ids
                // [a, b] and server ids [b, c] delete a.
                val toolboxQuery = user.toolboxes.where()?.not()
                toolboxQuery?.`in`(ToDoItem.ID, toolboxAssignIds)?.findAll()?.forEach { it.deleteFromRealmCascade() }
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
                    if (updateList) {
                        Realm.getDefaultInstance()?.let { defaultRealm ->
                            val managedToolbox = defaultRealm.copyToRealm(it)
                            user.toolboxes.add(managedToolbox)
                            user.toDoItems.add(managedToolbox)
                        }
                    }
                } else {
                    Realm.getDefaultInstance()?.let { defaultRealm ->
                        val managedToolbox = defaultRealm.copyToRealm(it)
                        user.toolboxes.add(managedToolbox)
                        user.toDoItems.add(managedToolbox)
                    }
                }
            }
        }
    }

    // Gives the inspection the number, name and client of the server project its results point at
    private class LinkInspectionProject(val projects: RealmResults<Project>, val item: ToDoItem): Realm.Transaction {
        override fun execute(realm: Realm) {
            val inspection = item.inspection ?: return
            // Takes the first project whose id equals the results' `projectId`. No inspection or
            // no match leaves everything unchanged.
            val project = projects.firstOrNull { it.id == inspection.results?.projectId } ?: return
            inspection.projectNumber = project.externalId
            inspection.projectName = project.omschrijving
            inspection.customer = project.opdrachtgever
        }
    }

    /**
     * Cascade-deletes the given results and whatever the cascade helper removes with them.
     */
    private class ProcessInspectionResultsTransaction(val results: InspectionResults): Realm.Transaction {
        override fun execute(realm: Realm) {
            results.deleteFromRealmCascade()
        }
    }

    /**
     * Clearing `complete` and `date` returns the results to an unfinished state;
     * `sendInspectionResults` uses this after a failed public post.
     */
    private class ResetInspectionResultsTransaction(val results: InspectionResults): Realm.Transaction {
        override fun execute(realm: Realm) {
            results.complete = false
            results.date = null
        }
    }

    /**
     * Clears only `modified`, which drops the toolbox from the next `sendToolboxResults`
     * selection.
     */
    private class ResetToolboxResultsTransaction(val results: ToolboxResults): Realm.Transaction {
        override fun execute(realm: Realm) {
            results.modified = false
        }
    }

    /**
     * Deletes all stored FAQ categories before copying each category from `faq.faq`, so removed
     * categories do not linger.
     */
    private class ReplaceFaqCategoriesTransaction(val faq: FAQ): Realm.Transaction {
        override fun execute(realm: Realm) {
            realm.delete(FAQCategory::class.java)
            faq.faq.forEach { realm.copyToRealm(it) }
        }
    }

    /**
     * Clears `current` on every other user, marks the incoming one current, then updates the
     * stored row with the same id or copies the user in as new. Example: stored users 1 (current)
     * and 2, incoming 2, gives 1 not current and 2 current.
     */
    private class SaveCurrentUserTransaction(val user: User): Realm.Transaction {
        override fun execute(realm: Realm) {
            realm.where(User::class.java).findAll().forEach {
                if (it.id != user.id) {
                    it.current = false
                }
            }
            user.current = true

            realm.where(User::class.java).equalTo(User.ID, user.id).findFirst()?.update(user)
                    ?: realm.copyToRealm(user)
        }
    }

    /**
     * Empties the `IncidentCause` table and copies each new cause in, inside one transaction.
     */
    private class ReplaceIncidentCausesTransaction(val causes: List<IncidentCause>) : Realm.Transaction {
        override fun execute(realm: Realm) {
            realm.delete(IncidentCause::class.java)
            causes.forEach {
                realm.copyToRealm(it)
            }
        }
    }
}
