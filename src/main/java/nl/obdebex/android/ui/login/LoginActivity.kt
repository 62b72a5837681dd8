/*
 * Runs a login screen that scans a QR code with the camera and logs in with the aid value carried
 * by a recognized URL. Scanned values flow from barcodeProcessor to handleLoginUrl and
 * loginWithAid, and the detecting flag keeps one scan in flight at a time. Camera access goes
 * through the permission listener, startCamera and the surface callback, which share surfaceReady,
 * barcodeDetector and cameraSource; onPause tears these down and onResume rebuilds the detector
 * and re-adds the callback. A ping shows or hides the no-connection views. The token stream either
 * closes the screen once a token exists or opens the intro once, whose OK result triggers the
 * camera permission request.
 */
package nl.obdebex.android.ui.login

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.SurfaceHolder
import android.view.View
import android.view.SurfaceView
import android.view.ViewTreeObserver
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import io.realm.Realm

import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import nl.obdebex.android.CameraFocus
import nl.obdebex.android.R
import nl.obdebex.android.base.UpdateCheckActivity
import nl.obdebex.android.model.objects.help.FAQCategory
import nl.obdebex.android.network.ApiClient
import nl.obdebex.android.repository.Model
import nl.obdebex.android.ui.help.LoginHelpActivity
import nl.obdebex.android.ui.intro.IntroActivity
import nl.obdebex.android.util.parseQueryMap

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : UpdateCheckActivity() {

    /**
     * Set on the UI thread when a scan is taken up and cleared by a delayed post, so detections
     * arriving meanwhile are dropped.
     */
    private var detecting = false
    private var barcodeDetector: BarcodeDetector? = null
    private var cameraSource: CameraSource? = null
    private var helpSubscription: Disposable? = null
    private var tokenSubscription: Disposable? = null
    private var realm: Realm? = null
    /**
     * startCamera does nothing until this is true; it is set when the surface is created or
     * permission is granted, and cleared in onPause.
     */
    private var surfaceReady = false
    /**
     * Makes the intro open at most once per activity instance, whatever the token stream emits
     * later.
     */
    private var introPending = true
    /**
     * Each of these getters calls findViewById on every access rather than caching the view.
     */
    private val noConnectionTryAgain: View get() = findViewById(R.id.noConnectionTryAgain)
    private val noConnectionLoader: View get() = findViewById(R.id.noConnectionLoader)
    private val noConnectionAvailable: View get() = findViewById(R.id.noConnectionAvailable)
    private val cameraView: SurfaceView get() = findViewById(R.id.cameraView)
    private val cameraViewPermitted: View get() = findViewById(R.id.cameraViewPermitted)
    private val cameraViewForbidden: View get() = findViewById(R.id.cameraViewForbidden)
    private val cameraViewPermanentlyDenied: View get() = findViewById(R.id.cameraViewPermanentlyDenied)
    private val button_open_settings: View get() = findViewById(R.id.button_open_settings)
    private val button_scan_code: View get() = findViewById(R.id.button_scan_code)

    /**
     * When the permission is already held, the camera starts directly; otherwise Dexter asks and
     * permissionListener handles the answer.
     */
    private fun requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
            updateCameraViews(true)
        } else {
            Dexter.withActivity(this)
                .withPermission(android.Manifest.permission.CAMERA)
                .withListener(permissionListener)
                .check()
        }
    }

    /**
     * Shows the loader and hides the retry button until the ping answers.
     */
    private fun checkConnectivity() {
        noConnectionTryAgain.visibility = View.GONE
        noConnectionLoader.visibility = View.VISIBLE

        ApiClient.api.ping().enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable?) {
                noConnectionAvailable.visibility = View.VISIBLE
                noConnectionLoader.visibility = View.GONE
                noConnectionTryAgain.visibility = View.VISIBLE
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>?) {
                // Only HTTP 200 counts as connected, so a 204 or a 500 takes the same path as a
                // network failure and shows the no-connection views with the retry button.
                if (response != null && response.code() == 200) noConnectionAvailable.visibility = View.GONE
                else onFailure(call, null)
            }
        })
    }

    /**
     * A grant clears the stored permanently-denied flag, so onResume no longer shows the settings
     * prompt.
     */
    private val permissionListener = object : PermissionListener {
        override fun onPermissionGranted(response: PermissionGrantedResponse?) {
            PreferenceManager.getDefaultSharedPreferences(applicationContext)
                .edit()
                .putBoolean(permanentlyDeniedKey, false)
                .apply()
            // A new detector is built here because onPause set the previous one to null.
            surfaceReady = true
            barcodeDetector = BarcodeDetector.Builder(this@LoginActivity).setBarcodeFormats(Barcode.QR_CODE).build()
            barcodeDetector?.setProcessor(barcodeProcessor)
            startCamera()
            // The first call may only register a layout listener, which leaves no source to start,
            // so the call is repeated a second later, once the source has been built.
            Handler(Looper.getMainLooper()).postDelayed(object : Runnable { override fun run() { startCamera() } }, 1000)
            updateCameraViews(true)
        }

        override fun onPermissionDenied(response: PermissionDeniedResponse?) {
            if (response == null) return
            // The flag is stored only for a permanent denial, so onResume can show the settings
            // view, which a plain permission check cannot tell apart from an ordinary denial.
            if (response.isPermanentlyDenied) {
                PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    .edit()
                    .putBoolean(permanentlyDeniedKey, true)
                    .apply()
            }
            updateCameraViews(false, response.isPermanentlyDenied)
        }

        override fun onPermissionRationaleShouldBeShown(request: PermissionRequest?, token: PermissionToken?) {
            // Lets the system dialog go ahead without showing a rationale first.
            token?.continuePermissionRequest()
        }
    }

    private fun handleLoginUrl(url: URL): Boolean {
        // The host must equal ApiClient.domain and the query must carry an aid; any other URL
        // shows the not-recognized toast and returns false, and the caller then re-enables
        // scanning after 2.5 seconds.
        if (url.authority.equals(ApiClient.domain) && parseQueryMap(url)["aid"] != null) {
            val aid = parseQueryMap(url)["aid"]
            if (aid != null) {
                loginWithAid(aid)
                return true
            }
        }
        Toast.makeText(this, getString(R.string.login_toast_not_recognized), Toast.LENGTH_SHORT).show()
        return false
    }

    /**
     * Whether or not the login fails, scanning is re-enabled 1.5 seconds after Model.login reports
     * back, and connectivity is checked again.
     */
    private fun loginWithAid(aid: String) {
        Model.login(this, aid) { error ->
            if (error) Toast.makeText(
                this@LoginActivity,
                getString(R.string.login_toast_not_valid),
                Toast.LENGTH_SHORT
            ).show()
            Handler().postDelayed(object : Runnable { override fun run() { detecting = false } }, 1500)
            checkConnectivity()
        }
    }

    val barcodeProcessor = object : Detector.Processor<Barcode> {
        // Only the first detected item is used, and its raw value must parse as a URL; a parse
        // failure shows the same toast as an unrecognized URL and waits the same 2.5 seconds.
        override fun receiveDetections(detections: Detector.Detections<Barcode>?) {
            if (!detecting) {
                val items = detections?.detectedItems
                if (items == null || items.size() != 0) {
                    runOnUiThread({
                        // Set inside the UI-thread block, so later frames see it only once this
                        // block has run.
                        detecting = true
                        try {
                            if (!handleLoginUrl(URL(items?.valueAt(0)?.rawValue))) Handler().postDelayed(object : Runnable { override fun run() { detecting = false } }, 2500)
                        } catch (e: MalformedURLException) {
                            Toast.makeText(this@LoginActivity, getString(R.string.login_toast_not_recognized), Toast.LENGTH_SHORT).show()
                            Handler().postDelayed(object : Runnable { override fun run() { detecting = false } }, 2500)
                        }
                    })
                }
            }
        }

        override fun release() {}
    }

    /**
     * Opens this app's system details page, where a permanently denied camera permission can still
     * be granted.
     */
    private fun openAppSettings() {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:nl.obdebex.android")
        )
        startActivity(intent)
    }

    /**
     * Does nothing unless the surface is ready and the permission is held, so calls made early or
     * after onPause are harmless.
     */
    private fun startCamera() {
        if (surfaceReady && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            // A source built by an earlier call is stopped before it is replaced, so it does not keep
            // the camera. It is not released, as that would release the detector the new one uses.
            if (cameraView.height > 0 && cameraView.width > 0) {
                cameraSource?.stop()
                // The view's height is passed as the preview width and its width as the preview
                // height.
                cameraSource = CameraSource.Builder(this, barcodeDetector).setRequestedPreviewSize(cameraView.height, cameraView.width).build()
            } else
                cameraView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    // The preview size is only known once the view has been laid out
                    override fun onGlobalLayout() {
                        cameraSource?.stop()
                        cameraSource = CameraSource.Builder(this@LoginActivity, barcodeDetector).setRequestedPreviewSize(cameraView.height, cameraView.width).build()

                        cameraView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })

            // Applies the permitted views again, because this can also run from the surface
            // callback.
            updateCameraViews(true)
            try {
                // Focus is set only after a successful start; an IOException from start is printed
                // and the camera stays off.
                cameraSource?.start(cameraView.holder)
                cameraSource?.let { CameraFocus.applyFocusMode(it, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * With granted true only the scanning view shows; with (false, false) only the forbidden view
     * shows; with (false, true) both the forbidden view and the settings prompt show.
     */
    private fun updateCameraViews(granted: Boolean, permanentlyDenied: Boolean = false) {
        cameraViewPermitted.visibility = if (granted && !permanentlyDenied) View.VISIBLE else View.GONE
        cameraViewForbidden.visibility = if (granted) View.GONE else View.VISIBLE
        cameraViewPermanentlyDenied.visibility =
            if (permanentlyDenied) View.VISIBLE else View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Camera permission is asked for only after the intro returns RESULT_OK, so leaving the
        // intro in another way leaves the forbidden view in place.
        if (requestCode == introRequestCode && resultCode == Activity.RESULT_OK) requestCameraPermission()

        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Also finishes the activities beneath this one in the task.
        finishAffinity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setTitle(R.string.activity_title_login)
        cameraViewForbidden.setOnClickListener { requestCameraPermission() }
        button_open_settings.setOnClickListener { openAppSettings() }


        // Help loads on a background thread; the Realm subscription below is what brings the
        // result into the menu.
        GlobalScope.launch(Dispatchers.Default) { Model.loadHelp() }

        // The options menu is rebuilt whenever the login help category or its items change, so the
        // help entry shows up once the help has loaded.
        realm = Realm.getDefaultInstance()
        helpSubscription = realm?.where(FAQCategory::class.java)?.equalTo(FAQCategory.ID, "login")?.findAll()?.asChangesetObservable()?.subscribe { invalidateOptionsMenu() }

        // A non-empty token toasts and finishes the screen, and clearing introPending first stops
        // the intro from opening. A first emission that is null or empty opens the intro for a
        // result instead.
        tokenSubscription = Model.tokenSubject.subscribe(object : Consumer<String?> {
            override fun accept(token: String?) {
                if (token.isNullOrEmpty().not()) {
                    Toast.makeText(this@LoginActivity, getString(R.string.logged_in_toast_message), Toast.LENGTH_LONG).show()
                    introPending = false
                    finish()
                }
                if (introPending) {
                    val intent = Intent(this@LoginActivity, IntroActivity::class.java)
                    startActivityForResult(intent, introRequestCode)
                    introPending = false
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_login, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // The token subscription is disposed here so it cannot finish or start activities after
        // this activity is gone, and the help subscription and its Realm end with it.
        tokenSubscription?.dispose()
        // The Realm is closed after its query subscription is disposed.
        helpSubscription?.dispose()
        realm?.close()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId) {
            R.id.menu_intro -> {
                val intent = Intent(this, IntroActivity::class.java)
                // This intro is opened from the menu with the back-enabled extra and without a
                // result request, so finishing it does not trigger a permission request.
                intent.putExtra(IntroActivity.getBackEnabledKey(), true)
                startActivity(intent)
                return true
            }
            R.id.menu_help_login -> {
                startActivity(Intent(this, LoginHelpActivity::class.java))
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // The source is released and the detector set to null, and the callback is removed so a
        // surface event during the pause cannot start the camera; onResume puts all of this back.
        cameraSource?.stop()
        cameraSource?.release()
        cameraSource = null
        surfaceReady = false
        barcodeDetector = null
        cameraView.holder.removeCallback(surfaceCallback)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Uses its own Realm instance, which use closes, and shows the help entry only when the
        // login category exists and has at least one item.
        Realm.getDefaultInstance()?.use { realm ->
            menu?.findItem(R.id.menu_help_login)?.let {
                val helpCategory = realm.where(FAQCategory::class.java).equalTo(FAQCategory.ID, "login").findFirst()
                it.isVisible = helpCategory != null && helpCategory.items.isNullOrEmpty().not()
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        checkConnectivity()
        // The loader shows at once and the ping runs 600 ms later, so a tap gives visible feedback
        // before the result arrives.
        noConnectionTryAgain.setOnClickListener({
            noConnectionLoader.visibility = View.VISIBLE
            noConnectionTryAgain.visibility = View.GONE
            noConnectionAvailable.postDelayed(object : Runnable { override fun run() { checkConnectivity() } }, 600)
        })

        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // A permission held now, perhaps granted in settings, clears any stored permanent denial
        // before the views are chosen.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            prefs.edit().putBoolean(permanentlyDeniedKey, false).apply()

            updateCameraViews(true)
        }
        else if (prefs.getBoolean(permanentlyDeniedKey, false))
            updateCameraViews(false, true)
        else
            updateCameraViews(false)

        // Rebuilt on each resume because onPause dropped the previous detector.
        barcodeDetector = BarcodeDetector
            .Builder(this)
            .setBarcodeFormats(Barcode.QR_CODE)
            .build()
        barcodeDetector?.setProcessor(barcodeProcessor)

        // Adding the callback lets surfaceCreated mark the surface ready and start the camera.
        cameraView.holder.addCallback(surfaceCallback)

        button_scan_code.setOnClickListener { startActivity(Intent(this, CodeLoginActivity::class.java)) }
    }

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            surfaceReady = true

            startCamera()
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        }

        // Releases the source but leaves the field set; the next startCamera stops it and replaces
        // it.
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            cameraSource?.release()
        }
    }

    companion object {
        val permanentlyDeniedKey = "PERMANENTLY_DENIED_CAMERA_PERMISSION"
        /**
         * Returns the same key that the permission handling here uses for the permanently-denied
         * flag.
         */
        fun cameraPermissionPreferenceKey() = permanentlyDeniedKey
        /**
         * onActivityResult compares against this code to recognize the intro's result.
         */
        val introRequestCode = 5022
    }
}
