package nl.obdebex.android

import android.app.Application
import android.content.Context
import nl.obdebex.android.repository.Model

/**
 * The app's Application: keeps the application context for code without one at hand (ApiClient
 * logs out from its interceptor) and opens the storage, Crashlytics and the stored token.
 */
class VakwerkApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set before Model.init, so anything init reaches can already read the context.
        context = applicationContext
        Model.init(this)
    }

    companion object {
        lateinit var context: Context
    }
}
