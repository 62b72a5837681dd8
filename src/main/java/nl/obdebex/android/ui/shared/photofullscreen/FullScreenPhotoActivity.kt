/*
 * Shows one photo full screen with its caption, using values passed as intent extras. It can also
 * offer a delete button. When the user confirms deletion, the activity returns RESULT_OK to its
 * caller with a delete flag and the same photo URL and URI it received, then finishes. The photo
 * is built and shown again on every resume, from the values read in onCreate.
 */
package nl.obdebex.android.ui.shared.photofullscreen

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.github.chrisbanes.photoview.PhotoView

import nl.obdebex.android.R
import nl.obdebex.android.base.SplashActivity
import nl.obdebex.android.model.objects.Photo

class FullScreenPhotoActivity : SplashActivity() {

    /**
     * photoUrl and photoUri are readable from outside but only set from the launching intent.
     */
    var photoUrl: String? = null
        private set
    var photoUri: String? = null
        private set
    private var caption: String? = null
    /**
     * This is null when the intent has no extras, and false when the deletable key is missing.
     * Either way, the delete button stays hidden.
     */
    private var deletable: Boolean? = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen_photo)
        findViewById<ImageView>(R.id.closeButton).setOnClickListener { finish() }

        photoUrl = intent.extras?.getString("intent_photoUrl")
        photoUri = intent.extras?.getString("intent_photoUri")
        caption = intent.extras?.getString("intent_caption")
        // These values are read before onResume, which relies on them when it displays the photo.
        deletable = intent.extras?.getBoolean("intent_deletable")

        findViewById<ImageView>(R.id.deleteButton).apply {
            // Only an explicit true shows the button, so a null value also hides it.
            visibility = if (deletable == true) View.VISIBLE else View.GONE
        }.setOnClickListener {
            // The negative button has no listener, so it just dismisses the dialog and leaves the
            // activity open.
            AlertDialog.Builder(this, R.style.ObdeBexDialogTheme)
                .setTitle(R.string.photo_selection_delete_title)
                .setMessage(R.string.photo_selection_delete_message)
                .setPositiveButton(R.string.photo_selection_delete_positive) { _, _ ->
                    // Tell the calling activity which photo is to be deleted
                    val resultIntent = Intent().apply {
                        putExtra("intent_delete", true)
                        // The URL and URI are echoed back so the caller can tell which photo to
                        // delete.
                        putExtra("intent_photoUrl", photoUrl)
                        putExtra("intent_photoUri", photoUri)
                    }
                    // Finish will return the result intent back to the calling controller
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }
                .setNegativeButton(R.string.photo_selection_delete_negative, null)
                .create()
                .show()
        }
    }

    override fun onResume() {
        super.onResume()

        // display is self contained in Photo model
        val photo = Photo().apply {
            // A fresh Photo is built on each resume from the stored URL and URI. This means the
            // view is refilled every time the activity returns to the foreground.
            photo = photoUrl
            file = photoUri
        }
        photo.display(findViewById<PhotoView>(R.id.photoView))
        // A null caption shows as empty text.
        findViewById<TextView>(R.id.captionView).text = caption
    }

    companion object
}
