package nl.obdebex.android.repository

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences

import androidx.appcompat.app.AlertDialog

import io.realm.Realm
import io.realm.j0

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

import k.i_2

/**
 * Groups the login callbacks and the Realm transactions used to replace or reset stored data.
 */
internal object Model {
    class LoginErrorHandler internal constructor(
        private val context: Context,
        private val onSuccess: () -> Unit,
        private val onError: (Boolean) -> Unit
    ): (Throwable) -> Unit {
        override fun invoke(throwable: Throwable) {
            // Only 403 and 406 get a dialog. Every other status, and every other kind of
            // throwable, goes straight to onError(true).
            if (throwable is i_2) {
                val httpException = throwable
                // In the dialog branches onError runs only when the positive button is pressed,
                // and always with false.
                if (httpException.a() == 403) {
                    val alertDialog = AlertDialog.Builder(context)
                        .create()
                    alertDialog.j(context.getString(R.string.account_disabled))
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.i_understand),
                        { dialog: DialogInterface, which: Int ->
                            onError(false)
                            dialog.dismiss()
                        })
                    alertDialog.show()
                } else if (httpException.a() == 406) {
                    val alertDialog = AlertDialog.Builder(context)
                        .create()
                    alertDialog.j(context.getString(R.string.account_wrong_whitelabel_app))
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
            // The trace is printed on every path, after the error has been routed.
            throwable.printStackTrace()
        }
    }

    class SaveTokenCallback constructor(
        private val context: Context,
        private val onSuccess: () -> Unit,
        private val onError: (Boolean) -> Unit
    ): (LoginObject) -> Unit {
        /**
         * A null access_token counts as a failed login. onSuccess runs only after the token has
         * been written to "bearer_token" and passed to tokenSubject.
         */
        fun handleLogin(result: LoginObject) {
            if (result.access_token != null) {
                // With apply() the write is asynchronous, so later code in this process should
                // read the token from tokenSubject rather than from the preferences file.
                val sharedPreferences: SharedPreferences? = context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)
                sharedPreferences?.edit()?.putString("bearer_token", result.access_token)?.apply()
                tokenSubject.d(result.access_token)
                onSuccess()
            } else {
                onError(true)
            }
        }

        override fun invoke(p1: LoginObject) {
            handleLogin(p1)
        }
    }

    class ReplaceEmployeesTransaction constructor(private val employees: MutableList<Employee>): Realm.Transaction {
        /**
         * Every stored Employee is cleared before the new list is stored, so employees missing
         * from the list do not survive.
         */
        override fun execute(realm: Realm) {
            realm.where(Employee::class.java).findAll().b()
            realm.Z(employees!!)
        }
    }

    object EmptyAction: () -> Unit {
        override fun invoke() {

        }
    }

    object IgnoreBooleanCallback: (Boolean) -> Unit {
        fun onResult(s: Boolean) {}

        override fun invoke(p1: Boolean) {
            onResult(p1)
        }
    }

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
        private val realm: Realm,
        private val projects: List<Project>
    ): Realm.Transaction {
        /**
         * Projects whose externalId is null stay in place. Only those with an externalId are
         * removed, together with their dependent objects.
         */
        override fun execute(realm_: Realm) {
            val dbProjects = realm_.where(Project::class.java).findAll()
                .filter {
                    it.externalId != null
                }
            for (dbProject in dbProjects) {
               dbProject.deleteFromRealmCascade()
            }
            realm.Z(projects!!)
        }
    }

    class ReplaceIncidentTypesTransaction constructor(private val types: MutableList<IncidentType>):
        Realm.Transaction {
        /**
         * All IncidentType rows are cleared before the given types are stored one by one. An empty
         * list leaves none.
         */
        override fun execute(realm: Realm) {
            realm.v0(IncidentType::class.java)
            types.forEach {
                realm.X(it)
            }
        }
    }

    class ResetIncidentModifiedTransaction constructor(private val incident: Incident): Realm.Transaction {
        override fun execute(realm: Realm) {
            incident.modified = false
        }

    }

    class ResetInspectionTransaction constructor(
        private val todoResults: j0<ToDoItem>,
        private val item: ToDoItem?
    ): Realm.Transaction {
        override fun execute(realm: Realm) {
            if (item != null) {
                item?.inspection?.results?.complete = false
            }
        }

    }

    class ReplaceUserIncidentsTransaction constructor(private val newIncidents: List<Incident>) :
        Realm.Transaction {
        /**
         * With no current user, both steps are skipped and newIncidents is ignored.
         */
        override fun execute(realm: Realm) {
            // Old incidents are deleted with their dependent objects before the new ones are
            // added, so the user's list ends up holding exactly newIncidents.
            if (currentUser != null) {
                currentUser?.incidents?.deleteAllFromRealmCascade()
            }

            if (currentUser != null) {
                currentUser?.incidents?.addAll(newIncidents!!)
            }
        }
    }
}
