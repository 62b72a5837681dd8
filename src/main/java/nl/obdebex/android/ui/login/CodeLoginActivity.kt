package nl.obdebex.android.ui.login

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast

import nl.obdebex.android.R
import nl.obdebex.android.base.UpdateCheckActivity
import nl.obdebex.android.repository.Model

/**
 * Login with a PIN instead of the QR code: the PIN goes to the login endpoint through Model.login.
 * The login screen below closes itself when the token arrives; this screen closes on success too.
 */
class CodeLoginActivity : UpdateCheckActivity() {
    /**
     * Looked up on each access rather than kept, so it works only after setContentView.
     */
    private val pinInput: EditText get() = findViewById(R.id.pinInput)
    private val button_login: View get() = findViewById(R.id.button_login)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_code_login)
        setTitle(R.string.activity_title_code_login)

        button_login.setOnClickListener {
            // The PIN is sent as typed, untrimmed; this screen closes only on success.
            Model.login(this, pin = pinInput.text.toString(), onSuccess = { finish() }) { error ->
                // As with a scanned code: a plain failure gets the toast, a 403/406 has had its dialog.
                if (error) Toast.makeText(this, getString(R.string.login_toast_not_valid), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
