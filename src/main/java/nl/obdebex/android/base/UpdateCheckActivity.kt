package nl.obdebex.android.base

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import nl.obdebex.android.R
import nl.obdebex.android.repository.Model

/**
 * Base of every screen: while it is resumed, a status that asks for a mandatory update stops the
 * user with a message that can only close the app.
 */
open class UpdateCheckActivity : AppCompatActivity() {
    private var statusSubscription: Disposable? = null
    private var updateDialog: AlertDialog? = null

    override fun onResume() {
        super.onResume()
        statusSubscription = Model.statusSubject.observeOn(AndroidSchedulers.mainThread()).subscribe { status ->
            if (status.mandatoryUpdate == true && updateDialog?.isShowing != true) {
                // Not cancelable, so back cannot dismiss it; the button finishes this activity and
                // those below it in the task.
                updateDialog = AlertDialog.Builder(this, R.style.ObdeBexDialogTheme)
                    .setTitle(R.string.mandatory_update_title)
                    .setMessage(R.string.mandatory_update_message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.mandatory_update_close) { _, _ -> finishAffinity() }
                    .show()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Disposed on pause so a status arriving in the background shows no dialog; onResume
        // subscribes anew.
        statusSubscription?.dispose()
    }
}
