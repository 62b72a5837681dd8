package nl.obdebex.android.base

import android.content.Intent
import android.widget.Toast
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import nl.obdebex.android.R
import nl.obdebex.android.repository.Model
import nl.obdebex.android.ui.login.LoginActivity

/**
 * Base of the screens for a logged-in user: while it is resumed, a user without a token is sent
 * to the login screen once, and a screen that syncs in front (the dashboard) syncs for each token;
 * a photo that could not be uploaded is told.
 */
open class SplashActivity : UpdateCheckActivity() {
    private val subscriptions = CompositeDisposable()
    /**
     * Subclasses that sync in front override this with true.
     */
    protected open val syncsInFront = false

    override fun onResume() {
        super.onResume()
        // distinctUntilChanged keeps a repeated token from opening the login screen again or
        // starting a second sync.
        subscriptions.add(Model.tokenSubject.distinctUntilChanged().observeOn(AndroidSchedulers.mainThread()).subscribe { token ->
            if (token.isEmpty()) {
                startActivity(Intent(this, LoginActivity::class.java))
            } else if (syncsInFront) {
                Model.startSync()
            }
        })
        subscriptions.add(Model.uploadSubject.observeOn(AndroidSchedulers.mainThread()).subscribe {
            Toast.makeText(this, R.string.photo_upload_failed, Toast.LENGTH_LONG).show()
        })
    }

    override fun onPause() {
        super.onPause()
        // clear rather than dispose: a disposed CompositeDisposable would dispose every later add
        // at once, and onResume adds again.
        subscriptions.clear()
    }
}
