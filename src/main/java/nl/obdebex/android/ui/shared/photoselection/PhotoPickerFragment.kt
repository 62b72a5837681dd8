/*
 * Lets a subclass attach photos to a Remark stored in Realm, and view or delete them.
 * showImageSourceDialog lists every camera and gallery activity in one dialog, and
 * IntentChooserListener starts the chosen one, asking for camera permission through Dexter first
 * when needed. Results come back through onActivityResult, matched by the companion request codes.
 * A camera shot is saved from the file created before launch, a gallery pick is first copied into
 * a new file, and either one is added to the remark's photos inside a Realm transaction. The
 * remark, photo and photoPath fields carry state from the launching call to its result, so
 * showImageSourceDialog or showFullScreenPhoto must run before the matching result arrives, and
 * subclasses learn the outcome through notifyRemarkChanged.
 */
package nl.obdebex.android.ui.shared.photoselection

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import io.realm.Realm
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.jvm.internal.Ref
import nl.obdebex.android.R
import nl.obdebex.android.cascade.deleteFromRealmCascade
import nl.obdebex.android.model.objects.Photo
import nl.obdebex.android.model.objects.Remark
import nl.obdebex.android.ui.login.LoginActivity
import nl.obdebex.android.ui.shared.photofullscreen.FullScreenPhotoActivity
import nl.obdebex.android.util.letIfValid

abstract class PhotoPickerFragment : Fragment() {

    /**
     * Request codes shared by every instance, used to route results in onActivityResult; the
     * camera and gallery codes can be read by the nested listeners but set only here.
     */
    companion object {
        var cameraRequestCode: Int = 8991
            private set
        var galleryRequestCode: Int = 8992
            private set
        private var fullScreenRequestCode: Int = 8993
    }

    /**
     * Absolute path of the file most recently made by createImageFile; the camera branch saves it
     * through SavePhotoTransaction and then clears it.
     */
    private var photoPath: String? = null
    /**
     * Held between launching another activity and handling its result; it is checked with isValid
     * because the Realm object may have been deleted in between.
     */
    private var remark: Remark? = null
    private var photo: Photo? = null
    /**
     * While true, both showImageSourceDialog and onActivityResult return at once.
     */
    private var busy = false
    private var cache: HashMap<*, *>? = null

    /**
     * The prefix holds a second-precision timestamp, and createTempFile adds random characters
     * plus ".jpg", so two calls in the same second still get distinct files; each call also
     * overwrites photoPath.
     */
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "PHOTO_" + timeStamp + "_"
        val storageDir = context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            imageFileName, /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        ).apply {
            photoPath = absolutePath
        }
    }

    fun showImageSourceDialog(remark: Remark) {
        if (busy) {
            return
        }
        this.remark = remark

        // EXTRA_OUTPUT makes a camera app write the full image to the prepared file, and the
        // per-app copies below inherit the extra.
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        context?.let {
            // If the file cannot be created, or there is no context, the capture intent goes out
            // without EXTRA_OUTPUT.
            try {
                val photoFile: File? = createImageFile()
                photoFile?.also { file ->
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(it, "nl.obdebex.android.fileprovider", file))
                }
            } catch (ex: IOException) {
                // Error occurred while creating the File
            }
        }

        val cameraIntents = ArrayList<Intent>()
        // One explicit copy per resolving activity, so each camera app appears as its own dialog
        // item; the Intent copy constructor keeps the extras.
        context?.packageManager?.queryIntentActivities(captureIntent, 0)?.forEach {
            cameraIntents.add(Intent(captureIntent).apply {
                component = ComponentName(it.activityInfo.packageName, it.activityInfo.name)
            })
        }

        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        val galleryIntents = ArrayList<Intent>()
        context?.packageManager?.queryIntentActivities(galleryIntent, 0)?.forEach {
            galleryIntents.add(Intent(galleryIntent).apply {
                component = ComponentName(it.activityInfo.packageName, it.activityInfo.name)
            })
        }

        // Cameras come first, then galleries; the dialog item index indexes allIntents directly,
        // and membership in cameraIntents later picks the request code.
        val allIntents = ArrayList<Intent>()
        allIntents.addAll(cameraIntents)
        allIntents.addAll(galleryIntents)

        val intentChooserDialog = AlertDialog.Builder(context, R.style.ObdeBexDialogTheme)
            .setTitle(R.string.pick_image_source_dialog_title)
            .setItems(allIntents.map {
                // Items show the label of the app that owns each component, so two activities from
                // one app show the same label.
                context?.packageManager?.getApplicationLabel(
                    context?.packageManager?.getApplicationInfo(it.component?.packageName, PackageManager.GET_META_DATA)
                )
            }.toTypedArray(), IntentChooserListener(this, allIntents, cameraIntents))
            .setOnCancelListener {
                // Cancelling reports the remark, or null if it is no longer valid, with photoAdded
                // false.
                notifyRemarkChanged(this@PhotoPickerFragment.remark?.run {
                    when (isValid) {
                        true -> this
                        else -> null
                    }
                }, false)
            }
            .create()

        intentChooserDialog.show()

    }

    fun showFullScreenPhoto(remark: Remark, photo: Photo, readOnly: Boolean) {
        this.remark = remark
        this.photo = photo

        // The delete option is offered only when readOnly is false; the stored remark and photo
        // let the delete result find its target.
        val fullScreenIntent = Intent(context, FullScreenPhotoActivity::class.java)
        fullScreenIntent.putExtra("intent_photoUri", photo.file)
        fullScreenIntent.putExtra("intent_photoUrl", photo.photo)
        fullScreenIntent.putExtra("intent_deletable", !readOnly)

        startActivityForResult(fullScreenIntent, fullScreenRequestCode)
    }

    @SuppressLint("StaticFieldLeak")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (busy) {
            return
        }

        // A mutable holder set only after a successful save; it decides whether the fallback call
        // below runs, so each handled camera or gallery result gives the subclass one
        // notifyRemarkChanged call.
        val photoAdded = Ref.BooleanRef()
        when (requestCode) {
            galleryRequestCode -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The picked content is copied into an app-owned file rather than stored by
                    // its content URI.
                    val selectedImage: Uri = Uri.parse(data?.dataString)

                    val imageFile: File = createImageFile()

                    // The image is copied in 4096-byte chunks until read returns -1; a null stream
                    // ends the loop at once.
                    context?.contentResolver?.openInputStream(selectedImage).use { inp ->
                        FileOutputStream(imageFile).use { out ->
                            val buff = ByteArray(1024 * 4)
                            while (true) {
                                val read = inp?.read(buff) ?: -1
                                if (read == -1) {
                                    break
                                }
                                out.write(buff, 0, read)
                            }
                            out.flush()
                        }

                        val realm = Realm.getDefaultInstance()
                        if (realm != null) {
                            remark?.let {
                                // If the remark was deleted while the picker was open, nothing is
                                // saved and the fallback below reports null.
                                if (it.isValid) {
                                    // SaveImageTransaction does not update photoAdded; it is set
                                    // here, after the transaction returns.
                                    realm.executeTransaction(SaveImageTransaction(realm, this, imageFile, photoAdded))
                                    notifyRemarkChanged(it, true)
                                    photoAdded.element = true
                                }
                            }
                            realm.close()
                        }
                    }
                }

                // Reached on cancel, on failure or with an invalid remark: the subclass gets the
                // remark, or null, with photoAdded false.
                if (!photoAdded.element) {
                    notifyRemarkChanged(remark?.run {
                        when {
                            isValid -> this
                            else -> null
                        }
                    }, false)
                }
            }
            cameraRequestCode -> {
                // The camera app has already written the image to photoPath, which was set when
                // the dialog was built.
                if (resultCode == Activity.RESULT_OK) {
                    val realm = Realm.getDefaultInstance()
                    if (realm != null) {
                        remark?.let {
                            if (it.isValid) {
                                realm.executeTransaction(SavePhotoTransaction(realm, this, photoAdded))
                                // Cleared only after the transaction, because SavePhotoTransaction
                                // reads photoPath.
                                photoPath = null
                                notifyRemarkChanged(it, true)
                                photoAdded.element = true
                            }
                        }
                        realm.close()
                    }
                }
                if (!photoAdded.element) {
                    notifyRemarkChanged(remark?.run {
                        when {
                            isValid -> this
                            else -> null
                        }
                    }, false)
                }
            }
            // A photo is deleted only when the viewer returns RESULT_OK with "intent_delete" set;
            // this branch does not call notifyRemarkChanged.
            fullScreenRequestCode -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (data.getBooleanExtra("intent_delete", false)) {
                        // The block deletes the photo it receives as its second argument, in a
                        // transaction on a Realm instance that use closes afterwards.
                        remark.letIfValid(photo) { _, deletedPhoto ->
                            Realm.getDefaultInstance().use { it.executeTransaction(DeletePhotoTransaction(deletedPhoto)) }
                        }
                    }
                }
            }
        }
    }

    /**
     * remark is null when it no longer exists, and photoAdded is true only after a photo was saved
     * to it.
     */
    abstract fun notifyRemarkChanged(remark: Remark?, photoAdded: Boolean)

    /**
     * Maps the tapped item index to its intent and starts it; only camera intents go through the
     * permission check.
     */
    class IntentChooserListener (private val fragment: PhotoPickerFragment, private val allIntents: ArrayList<Intent>, private val cameraIntents: ArrayList<Intent>) : DialogInterface.OnClickListener {

        override fun onClick(di: DialogInterface, i: Int) {
            val selectedIntent = allIntents[i]
            fragment.context?.let {
                if (cameraIntents.contains(selectedIntent) && ContextCompat.checkSelfPermission(it, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    val pref = PreferenceManager.getDefaultSharedPreferences(fragment.context)
                    // The flag is set when the camera permission was permanently denied, so no
                    // system prompt can appear; instead a dialog offers the app's settings page.
                    if (pref.getBoolean(LoginActivity.cameraPermissionPreferenceKey(), false)) {
                        AlertDialog.Builder(fragment.context, R.style.ObdeBexDialogTheme)
                            .setTitle(R.string.photopickerbasefragment_photos_add_photo_no_camera_permission_dialog_title)
                            .setMessage(R.string.photopickerbasefragment_photos_add_photo_no_camera_permission_dialog_message)
                            .setNeutralButton(R.string.photopickerbasefragment_photos_add_photo_no_camera_permission_dialog_neutral,
                                OpenSettingsListener(this)
                            )
                            .setNegativeButton(R.string.photopickerbasefragment_photos_add_photo_no_camera_permission_dialog_negative, null)
                            .create()
                            .show()
                    } else {
                        Dexter.withActivity(fragment.activity).withPermission(Manifest.permission.CAMERA).withListener(CameraPermissionListener(this, selectedIntent, pref)).check()
                    }
                } else {
                    // The request code depends on whether the intent came from the camera list;
                    // the same choice is repeated after permission is granted.
                    fragment.startActivityForResult(selectedIntent, when {
                        cameraIntents.contains(selectedIntent) -> PhotoPickerFragment.cameraRequestCode
                        else -> PhotoPickerFragment.galleryRequestCode
                    })
                }
            }
        }

        // Opens the system app-details screen for this package, where the user can grant the
        // camera permission.
        class OpenSettingsListener(private val chooser: IntentChooserListener) : DialogInterface.OnClickListener {

            override fun onClick(di: DialogInterface, i: Int) {
                chooser.fragment.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:nl.obdebex.android")))
            }

        }

        class CameraPermissionListener(private val chooser: IntentChooserListener, private val intent: Intent, private val preferences: SharedPreferences) : PermissionListener {

            override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                // Only a permanent denial is remembered, so after an ordinary denial the next
                // camera tap asks again; neither case notifies the subclass.
                if (response?.isPermanentlyDenied == true) {
                    preferences.edit().putBoolean(LoginActivity.cameraPermissionPreferenceKey(), true).apply()
                }
            }

            override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                chooser.fragment.startActivityForResult(intent, when {
                    chooser.cameraIntents.contains(intent) -> PhotoPickerFragment.cameraRequestCode
                    else -> PhotoPickerFragment.galleryRequestCode
                })
            }

            override fun onPermissionRationaleShouldBeShown(request: PermissionRequest?, token: PermissionToken?) {
                // Goes on with the system request without showing any rationale.
                token?.continuePermissionRequest()
            }

        }

    }

    /**
     * Creates the Photo through the Realm given to the constructor, which in onActivityResult is
     * the same instance running the transaction, and appends it to the fragment's current remark.
     */
    class SaveImageTransaction(val realm: Realm, private val fragment: PhotoPickerFragment, private val image: File, private val result: Ref.BooleanRef) : Realm.Transaction {

        override fun execute(realm: Realm) {
            val photo = this.realm.createObject(Photo::class.java)
            photo.file = image.absolutePath
            fragment.remark?.let {
                it.photos?.add(photo)
            }
        }

    }

    /**
     * Like SaveImageTransaction, but the path comes from the fragment's photoPath, so it must run
     * before that field is cleared.
     */
    class SavePhotoTransaction(val realm: Realm, private val fragment: PhotoPickerFragment, private val result: Ref.BooleanRef) : Realm.Transaction {

        override fun execute(realm: Realm) {
            val photo = this.realm.createObject(Photo::class.java)
            photo.file = fragment.photoPath
            fragment.remark?.let {
                it.photos?.add(photo)
            }
        }

    }

    /**
     * Removes the photo through the cascade extension inside the caller's transaction.
     */
    class DeletePhotoTransaction(private val photo: Photo) : Realm.Transaction {

        override fun execute(realm: Realm) {
            photo.deleteFromRealmCascade()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    /**
     * Called when the view is destroyed; open so subclasses can clear their own state as well.
     */
    open fun clearCache() {
        cache?.clear()
    }

}
