/*
 * Runs the incident form in one of two modes and keeps a Realm-managed Incident in step with the
 * screen. In edit mode onCreate finds or creates the draft, and populateViews wires text fields so
 * that each keystroke is written to the draft. Choices from IncidentChooseActivity come back
 * through onActivityResult into OptionSelectedTransaction. saveIncident validates the draft and
 * completes it, while onDestroy deletes it unless saving was set first. The location fetched in
 * the background is read later by CompleteIncidentTransaction, so it may still be null at save
 * time.
 */
package nl.obdebex.android.ui.incident

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.textfield.TextInputEditText
import com.jakewharton.rxbinding2.widget.RxTextView
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.BasePermissionListener

import io.reactivex.disposables.Disposable
import io.realm.Realm

import java.text.SimpleDateFormat
import java.util.Locale

import nl.obdebex.android.R
import nl.obdebex.android.base.SplashActivity
import nl.obdebex.android.cascade.deleteFromRealmCascade
import nl.obdebex.android.model.objects.Incident
import nl.obdebex.android.model.objects.IncidentCause
import nl.obdebex.android.model.objects.IncidentType
import nl.obdebex.android.repository.Model
import nl.obdebex.android.ui.inspection.InspectionRemarkFragment
import nl.obdebex.android.ui.views.DoubleTextView
import nl.obdebex.android.util.getAddress
import nl.obdebex.android.util.letIfNotNull

/**
 * Screen for creating an incident or, when started with "intent_read_only", showing
 * Model.currentIncident without edits. In edit mode a new Incident is created in Realm on open and
 * deleted again on destroy unless it was saved; a rotation keeps it and the new screen takes it up.
 */
class IncidentActivity : SplashActivity() {

    companion object {

        /**
         * Request code for both type and cause choices; onActivityResult tells them apart by the
         * returned "option" extra.
         */
        const val OPTION_REQ_CODE = 4466
    }

    /**
     * Created in onCreate in both modes; CreateIncidentTransaction also sets its remark, so it
     * must exist before that transaction runs.
     */
    var remarkFragment: InspectionRemarkFragment? = null
        private set

    /**
     * Set here or by CreateIncidentTransaction; OptionSelectedTransaction writes type and cause
     * through it.
     */
    var incident: Incident? = null
    /**
     * Set just before finishing a successful save; it stops onDestroy from deleting the now
     * completed incident and blocks a second save from the menu.
     */
    private var saving: Boolean = false
    private var readOnly: Boolean = false
    /**
     * True when a read-only incident has no type, no cause and no cause comment; it hides the
     * register section and changes titles.
     */
    private var isOldIncident: Boolean = false
    /** The instance the draft was created or found in; closed in onDestroy. */
    private var realm: Realm? = null

    private var locationClient: FusedLocationProviderClient? = null
    /**
     * Filled asynchronously by requestLastLocation; stays null when permission is refused or no
     * last fix exists.
     */
    internal var location: Location? = null

    /**
     * One subscription per editable text field; each is disposed before it is replaced and again
     * in onDestroy, so no write reaches a deleted draft.
     */
    private var victimSubscription: Disposable? = null
    private var remarkSubscription: Disposable? = null
    private var causeCommentSubscription: Disposable? = null
    private var measuresSubscription: Disposable? = null

    /**
     * Permission denial is not handled, so the location simply stays null.
     */
    private val permissionListener = object : BasePermissionListener() {

        override fun onPermissionGranted(response: PermissionGrantedResponse) {
            requestLastLocation()
        }

        // Continues the request at once without showing any explanation first.
        override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest,
                                                        token: PermissionToken?) {
            token?.continuePermissionRequest()
        }
    }

    /**
     * The dialog has only a confirm button. Finishing from it leaves saving false, so onDestroy
     * deletes the draft.
     */
    private fun showCancelDialog() {
        val dialog = AlertDialog.Builder(this).create()

        dialog.setTitle(getString(R.string.cancel_incident_title))
        dialog.setMessage(getString(R.string.cancel_incident_message))
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.i_understand)) { di, _ ->
            di.dismiss()
            finish()
        }

        dialog.show()
    }

    /**
     * If permission is already granted, the location is fetched directly; otherwise Dexter asks
     * and permissionListener fetches it on grant.
     */
    private fun checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {

            requestLastLocation()
        } else {
            Dexter.withActivity(this)
                    .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .withListener(permissionListener)
                    .check()
        }
    }

    /**
     * Fills the views from incident. Read-only mode locks every field, while edit mode attaches
     * listeners that write each change back to the draft.
     */
    private fun populateViews() {
        if (readOnly) {
            // Shows day, full Dutch month name and year.
            val dateFormat = SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("nl-NL"))

            findViewById<TextView>(R.id.incidentSubtext).text =
                    getString(R.string.incidentrapport_from, dateFormat.format(incident?.date))

            title = getString(if (isOldIncident) R.string.old_incident else R.string.incident)

            val victim = findViewById<TextInputEditText>(R.id.victim)
            victim.setText(incident?.slachtoffer)
            val remark = findViewById<TextInputEditText>(R.id.remark)
            remark.setText(incident?.remark?.text)
            val causeComment = findViewById<TextInputEditText>(R.id.causeComment)
            causeComment.setText(incident?.causeComment)
            val handledActions = findViewById<TextInputEditText>(R.id.handledActions)
            handledActions.setText(incident?.maatregelen)

            val type = findViewById<DoubleTextView>(R.id.type)
            type.isFocusable = false
            type.isEnabled = false
            // Removing the key listener blocks typing but still lets the text be shown and
            // selected.
            victim.isFocusable = false
            victim.keyListener = null
            remark.isFocusable = false
            remark.keyListener = null

            val cause = findViewById<DoubleTextView>(R.id.cause)
            cause.isFocusable = false
            cause.isEnabled = false
            causeComment.isFocusable = false
            causeComment.keyListener = null
            handledActions.isFocusable = false
            handledActions.keyListener = null

            // Type and cause are stored as strings and parsed to Int to look up their names. The
            // names are copied out before this short-lived instance is closed.
            val realm = Realm.getDefaultInstance()
            realm?.let {
                val typeEntry = it.where(IncidentType::class.java)
                        .equalTo(IncidentType.ID, incident?.type?.toInt()).findFirst()
                type.setText(typeEntry?.name)
                val causeEntry = it.where(IncidentCause::class.java)
                        .equalTo(IncidentCause.ID, incident?.cause?.toInt()).findFirst()
                cause.setText(causeEntry?.name)
            }
            realm?.close()

            // Overwrites the subtext set above with the wording for an old report.
            if (isOldIncident) {
                findViewById<LinearLayout>(R.id.registerIncidentContainer).visibility = View.GONE
                findViewById<View>(R.id.incidentDivider).visibility = View.GONE
                findViewById<TextView>(R.id.incidentSubtext).text =
                        getString(R.string.old_incidentrapport_from,
                                dateFormat.format(incident?.date))
            }

            // The address row is shown only for completed incidents. A stored non-empty address is
            // preferred; otherwise the coordinates are geocoded and "-" is shown when that yields
            // nothing.
            if (incident?.isComplete == true) {
                val addressText = findViewById<DoubleTextView>(R.id.addressText)
                addressText.visibility = View.VISIBLE

                if (incident?.address != null && incident?.address != "") {
                    addressText.text = incident?.address
                } else {
                    if (incident?.latitude == null || incident?.longitude == null) {
                        findViewById<DoubleTextView>(R.id.addressText).text = "-"
                    } else if (incident?.isComplete == true) {
                        // An incident completed without a fix holds 0.0, 0.0, not null, so it also
                        // takes this path. The coordinate text set first is replaced straight
                        // after by the geocoding result.
                        letIfNotNull(incident?.latitude, incident?.longitude) { lat, lng ->

                            findViewById<DoubleTextView>(R.id.addressText).text =
                                    StringBuilder().append(incident?.latitude).append(", ")
                                            .append(incident?.longitude).toString()
                            val address = getAddress(this, lat, lng)

                            if (address == null) {
                                findViewById<DoubleTextView>(R.id.addressText).text = "-"
                            } else {
                                findViewById<DoubleTextView>(R.id.addressText).text = address
                            }
                        }
                    } else {
                        findViewById<DoubleTextView>(R.id.addressText).text = "-"
                    }
                }
            }
        } else {
            // After a rotation the recovered draft may already have a type and cause, so their
            // names are shown; a fresh draft shows nothing.
            val realm = Realm.getDefaultInstance()
            realm?.let {
                findViewById<DoubleTextView>(R.id.type).setText(
                        it.where(IncidentType::class.java).equalTo(IncidentType.ID,
                                incident?.type?.toInt()).findFirst()?.name)
                findViewById<DoubleTextView>(R.id.cause).setText(
                        it.where(IncidentCause::class.java).equalTo(IncidentCause.ID,
                                incident?.cause?.toInt()).findFirst()?.name)
            }
            realm?.close()

            findViewById<TextView>(R.id.incidentSubtext).visibility = View.GONE
            // The chooser gets the draft's id and which option to pick; its answer comes back in
            // onActivityResult under OPTION_REQ_CODE.
            findViewById<DoubleTextView>(R.id.type).setOnClickListener {
                val intent = Intent(this, IncidentChooseActivity::class.java)
                intent.putExtra("incident_id", incident?.id)
                intent.putExtra("option", "type")
                startActivityForResult(intent, OPTION_REQ_CODE)
            }

            victimSubscription?.dispose()
            // textChanges also emits the field's current text when subscribed, so the draft field
            // is written once straight away. Every later change opens a default Realm, writes
            // inside a transaction as managed objects require, then closes it.
            victimSubscription = RxTextView.textChanges(
                    findViewById<TextInputEditText>(R.id.victim))
                    .subscribe { t ->
                        val editRealm = Realm.getDefaultInstance()
                        editRealm?.executeTransaction(object : Realm.Transaction {

                            override fun execute(transaction: Realm) {
                                incident?.slachtoffer = t.toString()
                            }
                        })
                        editRealm?.close()
                    }

            remarkSubscription?.dispose()
            remarkSubscription = RxTextView.textChanges(
                    findViewById<TextInputEditText>(R.id.remark))
                    .subscribe { t ->
                        val editRealm = Realm.getDefaultInstance()
                        editRealm?.executeTransaction(object : Realm.Transaction {

                            override fun execute(transaction: Realm) {
                                // With no remark object on the incident nothing is stored, and
                                // saveIncident will then report a missing description.
                                incident?.remark?.text = t.toString()
                            }
                        })
                        editRealm?.close()
                    }

            // Same flow as the type field, with option "cause".
            findViewById<DoubleTextView>(R.id.cause).setOnClickListener {
                val intent = Intent(this, IncidentChooseActivity::class.java)
                intent.putExtra("incident_id", incident?.id)
                intent.putExtra("option", "cause")
                startActivityForResult(intent, OPTION_REQ_CODE)
            }

            causeCommentSubscription?.dispose()
            causeCommentSubscription = RxTextView.textChanges(
                    findViewById<TextInputEditText>(R.id.causeComment))
                    .subscribe { t ->
                        val editRealm = Realm.getDefaultInstance()
                        editRealm?.executeTransaction(object : Realm.Transaction {

                            override fun execute(transaction: Realm) {
                                incident?.causeComment = t.toString()
                            }
                        })
                        editRealm?.close()
                    }

            measuresSubscription?.dispose()
            measuresSubscription = RxTextView.textChanges(
                    findViewById<TextInputEditText>(R.id.handledActions))
                    .subscribe { t ->
                        val editRealm = Realm.getDefaultInstance()
                        editRealm?.executeTransaction(object : Realm.Transaction {

                            override fun execute(transaction: Realm) {
                                // The victim and maatregelen fields are written like the others
                                // but saveIncident never checks them.
                                incident?.maatregelen = t.toString()
                            }
                        })
                        editRealm?.close()
                    }
        }
    }

    /**
     * Checks type, remark text, cause and cause comment in that order and shows the toast for the
     * first one missing. When all are present it completes the incident, starts a sync and
     * finishes without showing the toast.
     */
    private fun saveIncident() {
        // The toast starts with empty text and gets its message in whichever branch fails.
        val toast = Toast.makeText(this, "", Toast.LENGTH_SHORT)

        if (incident?.type == null) {
            toast.setText(R.string.incident_error_no_type)
        } else if (incident?.remark?.text.isNullOrEmpty()) {
            toast.setText(R.string.incident_error_no_description)
        } else if (incident?.cause == null) {
            toast.setText(R.string.incident_error_no_cause)
        } else if (incident?.causeComment.isNullOrEmpty()) {
            toast.setText(R.string.incident_error_no_cause_comment)
        } else {
            // Set before finish so onDestroy, which runs afterwards, leaves the incident in Realm.
            saving = true

            // Geocoded only when a location arrived; otherwise CompleteIncidentTransaction stores
            // a null address and 0.0 coordinates.
            var address: String? = null
            letIfNotNull(location?.latitude, location?.longitude) { lat, lng ->
                address = getAddress(this, lat, lng)
            }

            incident?.let {
                val completeRealm = Realm.getDefaultInstance()
                completeRealm?.executeTransaction(CompleteIncidentTransaction(it, this, address))
                completeRealm?.close()
            }

            // Called after the completing transaction is committed and its instance closed.
            Model.startSync()

            finish()
            return
        }

        toast.show()
    }

    /**
     * Checks the permission again because lastLocation needs it even when reached through the
     * listener. A successful task may still carry a null location, which is stored as is.
     */
    private fun requestLastLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {

            locationClient = LocationServices.getFusedLocationProviderClient(this)
            locationClient?.let {

                val locationResult = it.lastLocation
                locationResult?.addOnSuccessListener { result: Location? ->

                    location = result
                }
            }
        }
    }

    /**
     * The result code is not checked. If data is null, option is null and the transaction's when
     * matches nothing, so a cancelled chooser changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == OPTION_REQ_CODE) {
            val option = data?.getStringExtra("option")
            // A missing "option_selected" gives -1, which is stored as "-1" and matches no type or
            // cause name.
            val optionSelected = data?.getIntExtra("option_selected", -1)

            // The same instance serves as the transaction target and as the query source inside
            // OptionSelectedTransaction.
            val optionRealm = Realm.getDefaultInstance()

            optionRealm?.let {

                optionRealm.executeTransaction(OptionSelectedTransaction(it, this,
                        option, optionSelected))
                optionRealm.close()

            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * In edit mode back never leaves directly; only the dialog's confirm button finishes.
     */
    override fun onBackPressed() {
        if (readOnly) {
            super.onBackPressed()
        } else {
            showCancelDialog()
        }
    }

    /**
     * Reads the mode, sets up the incident for it, asks for a location for incidents not yet
     * complete, fills the views and then attaches the remark fragment. populateViews must run
     * after incident is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incident)

        setSupportActionBar(findViewById(R.id.toolbar))

        readOnly = intent.getBooleanExtra("intent_read_only", false)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (readOnly) {
            // Read-only mode uses the shared current incident and opens no Realm of its own, so
            // realm stays null.
            incident = Model.currentIncident

            // For example, a record with only a remark and no type, cause or cause comment counts
            // as old.
            isOldIncident = incident?.type == null && incident?.cause == null
                    && incident?.causeComment.isNullOrEmpty()
            remarkFragment = InspectionRemarkFragment.create(true, true, isOldIncident)
            remarkFragment?.remark = incident?.remark

            if (isOldIncident) {
                supportActionBar?.setTitle(R.string.old_incident)
            }
        } else {
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp)

            remarkFragment = InspectionRemarkFragment
                    .create(true, false, false)

            // Kept open for the whole screen because the draft is managed by it; closed last in
            // onDestroy.
            realm = Realm.getDefaultInstance()

            realm?.let {
                // After a rotation the draft is found again by the id onSaveInstanceState kept.
                incident = savedInstanceState?.let { state -> it.where(Incident::class.java)
                        .equalTo((Incident.Companion).getID(), state.getLong("incident_id", -1L)).findFirst() }
                if (incident == null) {
                    // Reached on a first start, or when the saved id is -1 or no longer matches
                    // any incident.
                    it.executeTransaction(CreateIncidentTransaction(it, this))
                } else {
                    remarkFragment?.remark = incident?.remark
                }
            }
        }

        // Always true for drafts; for read-only incidents only when they were never completed.
        if (incident?.isComplete != true) {
            checkLocationPermission()
        }

        populateViews()

        // The cast holds because both branches above assign remarkFragment.
        supportFragmentManager.beginTransaction()
                .replace(findViewById<FrameLayout>(R.id.incidentContainer).id,
                        remarkFragment as InspectionRemarkFragment)
                .commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is saved without an id; the next onCreate then finds no draft and creates a new
        // one.
        incident?.id?.let { outState.putLong("incident_id", it) }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The save menu exists only in edit mode, so menu_save can only be chosen there.
        if (!readOnly) {
            menuInflater.inflate(R.menu.menu_add_incident, menu)
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Subscriptions are disposed before any deletion so no text event writes to a removed draft.
     */
    override fun onDestroy() {
        super.onDestroy()

        victimSubscription?.dispose()
        remarkSubscription?.dispose()
        causeCommentSubscription?.dispose()
        measuresSubscription?.dispose()

        if (!readOnly) {
            val draftRealm = Realm.getDefaultInstance()
            // An unsaved draft is deleted together with its dependents, unless the screen is only
            // recreated for a configuration change; read-only incidents are never touched.
            if (draftRealm != null && !saving && !isChangingConfigurations) {
                draftRealm.executeTransaction(object : Realm.Transaction {

                    override fun execute(transaction: Realm) {
                        incident?.let { it.deleteFromRealmCascade() }
                    }
                })
            }
            draftRealm?.close()
            // The screen's own instance is closed after the deletion, since incident belongs to
            // it.
            realm?.close()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The saving check stops a second tap from completing and syncing again while finishing.
        if (item?.itemId == R.id.menu_save && !saving) {
            saveIncident()
            return true
        } else if (item?.itemId == android.R.id.home) {
            if (readOnly) {
                finish()
            } else {
                showCancelDialog()
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

}
