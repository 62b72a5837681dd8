/*
 * Runs one inspection screen: it loads a to-do item by the "inspectionId" extra, shows its pages
 * in a tabbed pager, and edits remarks in a bottom sheet. The pager's fragments call back through
 * the three listener interfaces to start the inspection, open a remark or request finishing.
 * Finishing stamps the results in a Realm transaction with date, completion flags and the last
 * known GPS fix, then starts a sync. The location is fetched only while the results are not yet
 * complete. Leaving an unfinished self-assignable inspection asks for confirmation and deletes its
 * results.
 */
package nl.obdebex.android.ui.inspection

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.BasePermissionListener

import io.realm.Realm
import io.realm.kotlin.createObject

import java.util.Date

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

import nl.obdebex.android.R
import nl.obdebex.android.base.SplashActivity
import nl.obdebex.android.cascade.deleteFromRealmCascade
import nl.obdebex.android.model.objects.GpsLocation
import nl.obdebex.android.model.objects.Remark
import nl.obdebex.android.model.objects.ToDoItem
import nl.obdebex.android.model.objects.inspection.InspectionItem
import nl.obdebex.android.repository.Model
import nl.obdebex.android.util.hideKeyboard

class InspectionActivity : SplashActivity(), InspectionGeneralFragment.OnInspectionGeneralInteractionListener, InspectionQuestionsFragment.OnInspectionQuestionInteractionListener, InspectionFinishFragment.OnInspectionRemarkInteractionListener {
    /**
     * Created only once the fine-location permission is confirmed; it stays null otherwise.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Filled asynchronously by the fused client's success callback, so it may still be null when
     * finishing.
     */
    private var lastLocation: Location? = null


    /**
     * Dexter listener that reads the location once the permission is granted; on a rationale
     * request it just continues asking, with no explanation shown.
     */
    private val permissionListener = object : BasePermissionListener() {
        override fun onPermissionGranted(response: PermissionGrantedResponse?) {
            updateLastLocation()
        }

        override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
            token?.continuePermissionRequest()
        }
    }

    /**
     * Reads the location right away if the permission is already held; otherwise asks through
     * Dexter, which calls back into the listener.
     */
    private fun checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)  == PackageManager.PERMISSION_GRANTED) {
            updateLastLocation()
        } else {
            Dexter.withActivity(this@InspectionActivity)
                    .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .withListener(permissionListener)
                    .check()
        }

    }

    /**
     * Set once in onCreate; every tab and back-navigation rule below reads its inspection results.
     */
    var toDoItem: ToDoItem? = null
        private set

    // Holds the public item found in onCreate; closed in onDestroy.
    private var realm: Realm? = null

    /**
     * Governs the remark sheet; its collapsed state is set up in onCreate with a peek height of
     * zero.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null

    private val toolbar get() = findViewById<Toolbar>(R.id.toolbar)
    private val tabLayout get() = findViewById<TabLayout>(R.id.tabLayout)
    private val inspectionViewPager get() = findViewById<ViewPager>(R.id.inspectionViewPager)
    private val inspectionSheet get() = findViewById<View>(R.id.inspectionSheet)


    /**
     * The Handler with no argument posts to the current thread's looper, so the collapse runs 50
     * ms after the keyboard hide request.
     */
    private fun collapseSheetDelayed() {
        hideKeyboard()
        Handler().postDelayed({
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        }, 50)
    }

    private fun updateLastLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            // Keeps only the success result; a null last location from the provider simply leaves
            // the field null.
            fusedLocationClient?.lastLocation?.addOnSuccessListener { location ->
                lastLocation = location
            }
        } else {
            lastLocation?.longitude = 0.0
            lastLocation?.latitude = 0.0
        }
    }

    /**
     * Built in setupPager; the remark close callback reaches the questions fragment through it.
     */
    var pagerAdapter: InspectionPagerAdapter? = null
        private set

    /**
     * The tab lock must be set after setupWithViewPager, because the tab views only exist once the
     * TabLayout is linked to the pager.
     */
    private fun setupPager() {
        pagerAdapter = InspectionPagerAdapter(this, supportFragmentManager, toDoItem)
        inspectionViewPager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(inspectionViewPager)
        setupTabTouch()
    }

    private fun showCloseWarning() {
        AlertDialog.Builder(this)
                .setTitle(R.string.warning_inspection_close_title)
                .setMessage(R.string.warning_inspection_close_message)
                .setPositiveButton(R.string.warning_inspection_close_positive, { _, _ ->
                    super.onBackPressed()
                    // After the activity is told to go back, the results tree of the item is
                    // removed in one transaction on a fresh default Realm instance, closed by use.
                    Realm.getDefaultInstance()?.use { defaultRealm ->
                        defaultRealm.executeTransaction {
                            toDoItem?.inspection?.results?.deleteFromRealmCascade()
                        }
                    }
                })
                .setNegativeButton(R.string.warning_inspection_close_negative, null)
                .show()
    }

    private fun setupTabTouch() {
        // The first child of a TabLayout is the strip that holds one view per tab, so index 1 and
        // 2 here are the second and third tabs.
        val tabStrip = tabLayout.getChildAt(0) as LinearLayout
        // Tabs stay locked only when results are neither started nor complete; a null item or null
        // results also counts as locked.
        if (toDoItem?.inspection?.results?.isStarted != true && toDoItem?.inspection?.results?.isComplete != true) {
            tabStrip.getChildAt(1).setOnTouchListener({ _, _ ->
                Toast.makeText(this, getString(R.string.start_inspection_message), Toast.LENGTH_LONG).show()
                // Returning true consumes the touch, so the tab is never selected and only the
                // toast appears.
                true
            })
            tabStrip.getChildAt(2).setOnTouchListener({ _, _ ->
                Toast.makeText(this, getString(R.string.start_inspection_message), Toast.LENGTH_LONG).show()
                true
            })
        } else {
            // Returning false hands the touch back to normal tab handling, which replaces any
            // earlier blocking listener.
            tabStrip.getChildAt(1).setOnTouchListener { _, _ -> false }
            tabStrip.getChildAt(2).setOnTouchListener { _, _ -> false }
        }
    }

    override fun onFinishRequested() {
        // An already completed inspection is never rewritten or synced again; the screen just
        // closes.
        if (toDoItem?.inspection?.results?.isComplete == true) {
            finish()
            return
        }
        val latitude = lastLocation?.latitude
        val longitude = lastLocation?.longitude
        Realm.getDefaultInstance()?.use { defaultRealm ->
            defaultRealm.executeTransaction {
                toDoItem?.inspection?.results?.date = Date()
                toDoItem?.inspection?.results?.isComplete = true
                toDoItem?.inspection?.results?.isModified = true
                // The GPS record is created inside the same transaction and only when a fix was
                // received; without one the results get no location.
                lastLocation?.let { currentLocation ->
                    val gpsLocation = it.createObject<GpsLocation>()
                    gpsLocation.longitude = currentLocation.longitude
                    gpsLocation.latitude = currentLocation.latitude
                    toDoItem?.inspection?.results?.gpsLocation = gpsLocation
                }
            }
        }
        // The sync starts after the transaction commits, so the completed and modified results are
        // already stored.
        Model.startSync()
        finish()
    }

    /**
     * Created at construction and placed in the sheet container in onCreate; on close it collapses
     * the sheet and refreshes the question list so the edited remark shows.
     */
    var remarkFragment = InspectionRemarkFragment.create(closeCallback = {
        collapseSheetDelayed()
        pagerAdapter?.questionsFragment?.refreshAdapter()
    })

    override fun openRemark(inspectionItem: InspectionItem, remark: Remark) {
        // The sheet is expanded before binding, so the fragment's content is set while the sheet
        // opens.
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        remarkFragment.bind(inspectionItem, remark)
    }

    override fun onInspectionStarted() {
        // Moves to the second page and re-applies the tab lock, which now reads the item's started
        // flag.
        inspectionViewPager.currentItem = 1
        setupTabTouch()
    }

    override fun onBackPressed() {
        // An open remark sheet takes the back press first; only a collapsed sheet lets back act on
        // the pager or the activity.
        if (bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
            collapseSheetDelayed()
        } else {
            if (inspectionViewPager.currentItem == 0) {
                if (toDoItem?.selfAssignable == true) {
                    // For a self-assignable item, any missing link or results not marked complete
                    // leads to the discard warning instead of leaving.
                    if (toDoItem == null || toDoItem?.inspection == null || toDoItem?.inspection?.results == null || toDoItem?.inspection?.results?.isComplete != true) {
                        showCloseWarning()
                        return
                    }
                }
                super.onBackPressed()
            } else {
                // On later pages back steps one page toward the first instead of leaving, so from
                // page 2 it goes to page 1.
                inspectionViewPager.currentItem = inspectionViewPager.currentItem - 1
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inspection)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp)

        // Without the extra no lookup runs, the item stays null and the tabs stay locked.
        if (intent.getStringExtra("inspectionId") != null) {
            Realm.getDefaultInstance()?.use { realm ->
                Model.currentUser?.let { currentUser ->
                    toDoItem = currentUser.inspections?.where()?.equalTo(ToDoItem.ID, intent.getStringExtra("inspectionId"))?.findFirst()
                }
            }
            // Falls back to public items with the same id when the current user's own list has no
            // match.
            if (toDoItem == null) {
                realm = Realm.getDefaultInstance()
                toDoItem = realm?.where(ToDoItem::class.java)
                        ?.equalTo(ToDoItem.PUBLIC, true)
                        ?.equalTo(ToDoItem.ID, intent.getStringExtra("inspectionId"))
                        ?.findFirst()
            }
        }
        // Location is only needed to stamp a new completion, so completed inspections never ask
        // for permission.
        if (toDoItem?.inspection?.results?.isComplete != true)
            checkLocationPermission()
        title = toDoItem?.title

        // The sheet consumes every touch that reaches it rather than passing it on.
        inspectionSheet.setOnTouchListener { _, _ -> true }

        bottomSheetBehavior = BottomSheetBehavior.from(inspectionSheet)
        // A peek height of zero makes the collapsed sheet fully hidden.
        bottomSheetBehavior?.peekHeight = 0
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        bottomSheetBehavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    // Collapsing by any route, drag or back, clears the bound remark and hides the
                    // keyboard.
                    remarkFragment.remark = null
                    hideKeyboard()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }

        })

        // The remark fragment is put into the sheet container before the pager is built.
        supportFragmentManager.beginTransaction()
                .replace(R.id.bottomSheet, remarkFragment)
                .commit()
        setupPager()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the instance opened for the public lookup; it stays null when the user's own list
        // had the item.
        realm?.close()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // The toolbar up button follows the same discard rule as back on the first page,
                // but on other pages it still closes the screen directly.
                if (toDoItem?.selfAssignable == true) {
                    if (toDoItem == null || toDoItem?.inspection == null || toDoItem?.inspection?.results == null || toDoItem?.inspection?.results?.isComplete != true) {
                        showCloseWarning()
                        return true
                    }
                }
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {

    }
}
