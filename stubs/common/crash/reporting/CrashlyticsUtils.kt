/*
 * Stand-in for CrashlyticsUtils of the app maker's own crash-reporting helper library (not served
 * by the registries here), written for this project with only the member the app calls, over FirebaseCrashlytics.
 */
package common.crash.reporting

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashlyticsUtils {
    /** Crash reports no longer name the user who logged out. */
    fun removeIdentifier(context: Context) {
        FirebaseCrashlytics.getInstance().setUserId("")
    }
}
