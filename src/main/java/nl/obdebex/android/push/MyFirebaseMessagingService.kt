/*
 * Handles Firebase Cloud Messaging token refreshes and incoming pushes. A new token is saved to
 * default shared preferences with sent_to_server set to false. It is uploaded through ApiClient
 * only while Model holds a non-empty session token, and TokenUploadCallback sets the flag to true
 * on HTTP 200. Each incoming message goes to showNotification, which also needs a session token.
 * It starts Model.startSync, applies a launcher badge from the data payload, reads the current
 * user's full name from Realm and posts a notification. Notification ids come from a counter in
 * the companion object, shared by all messages in the process.
 */
package nl.obdebex.android.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import me.leolin.shortcutbadger.ShortcutBadger

import io.realm.Realm

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import nl.obdebex.android.R
import nl.obdebex.android.network.ApiClient
import nl.obdebex.android.repository.Model
import nl.obdebex.android.model.objects.User
import nl.obdebex.android.ui.dashboard.MainActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.from)

        Log.d(TAG, "Message data payload: " + remoteMessage.data)

        // This runs for data-only messages too, so the title and body fall back or stay null when
        // there is no notification payload.
        showNotification(remoteMessage)

        // Check if message contains a notification payload.
        if (remoteMessage.notification != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.notification!!.body)

        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
        // The application context is passed, so the upload callback holds that context rather than
        // the service.
        sendTokenToServer(application, token)
    }

    fun sendTokenToServer(context: Context, token: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // The token is stored before any upload attempt, and the flag stays false until a 200
        // response rewrites it.
        sharedPref.edit().putString("push_token", token).putBoolean("sent_to_server", false).apply()
        Log.d(TAG, "PUSH_TOKEN: " + token)

        // Elvis binds tighter than the comparison, so this reads (length ?: 0) > 0: a null or
        // empty session token skips the upload.
        if (Model.tokenSubject.value?.length ?: 0 > 0) {
            ApiClient.getApi().registerPushToken(PushTokenRequest(token)).enqueue(
                TokenUploadCallback(
                    token, context
                )
            )
        }
    }

    class TokenUploadCallback(
        private val tokenValue: String,
        private val context: Context
    ) : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
            // Only exactly 200 counts as sent; a 201 or 204 takes the else branch and leaves the
            // flag false.
            if (response?.code() == 200) {
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
                sharedPref.edit().putString("push_token", tokenValue).putBoolean("sent_to_server", true)
                    .apply()

            } else {
                onFailure(null, null)
            }
        }

        override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
        }
    }

    private fun showNotification(remoteMessage: RemoteMessage) {
        // With no session token, no sync is started and no notification is shown.
        if (Model.tokenSubject.value.isNullOrEmpty()) {
            return
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notifyIntent = Intent(this, MainActivity::class.java)

        // Set the Activity to start in a new, empty task
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val channel = "obdebex"

        // The type only chooses the notification group below; a missing type falls back to the
        // channel string.
        val type = remoteMessage.data["type"] ?: channel

        val icon =
            BitmapFactory.decodeResource(this@MyFirebaseMessagingService.resources, R.mipmap.ic_launcher_round)

        Model.startSync()

        // The request code is the same for every notification, so they all resolve to one
        // PendingIntent for MainActivity; FLAG_IMMUTABLE is required from Android 12.
        val notifyPendingIntent = PendingIntent.getActivity(
            this,
            NOTIFICATION_REQUEST_CODE,
            notifyIntent, PendingIntent.FLAG_IMMUTABLE
        )

        // The counter is pre-incremented, so the first message gets id 601 and the next 602; the
        // count restarts at 600 when the process restarts.
        val notificationId = ++NOTIFICATION_COUNTER

        val badge = remoteMessage.data["badge"]
        var badgeCount = 0
        if (badge != null) {
            try {
                // A badge of "7" sets the launcher badge and setNumber to 7. A badge of "x" throws
                // NumberFormatException, so neither is changed and the count stays 0.
                ShortcutBadger.applyCount(this@MyFirebaseMessagingService, badge.toInt())
                badgeCount = badge.toInt()
            } catch (ignored: NumberFormatException) {
            }

        }

        // Without a Realm instance the name is empty; without a current user it stays null
        val realmInstance = Realm.getDefaultInstance()
        val name = if (realmInstance != null) {
            realmInstance.where(User::class.java)?.equalTo(User.ISCURRENT, true)?.findFirst()?.fullname
        } else {
            ""
        }
        realmInstance?.close()


        val message = remoteMessage.notification?.title ?: "Berichten"

        val builder = NotificationCompat.Builder(this, "ObdeBex").setColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorAccent))
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setContentIntent(notifyPendingIntent)
            .setContentText(remoteMessage.notification?.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(remoteMessage.notification?.body))
                .setContentTitle(message)
                .setLights(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary), 2000, 1000)
            .setLargeIcon(icon)
            .setContentInfo(name)
            .setShowWhen(true)
            .setGroup(if (type == "new_toolbox" || type == "new_werkplekinspectie") type else channel)
            .setWhen(System.currentTimeMillis())
            .setTicker(null)
            .setNumber(badgeCount)
            .setSmallIcon(R.drawable.notification_icon)

        // From Android O, a notification only shows on a registered channel; the id
        // "ObdeBex" must match the id given to the builder. Creating an existing channel
        // again is allowed, so this runs on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val name = "ObdeBex"
            val descriptionText = "ObdeBex"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel("ObdeBex", name, importance)
            mChannel.description = descriptionText
            // Register the channel with the system.
            notificationManager.createNotificationChannel(mChannel)
        }

        // A fresh id on each call adds a new notification instead of replacing the previous one.
        notificationManager.notify(notificationId, builder.build())
    }

    companion object {
        private val TAG = "MyFirebaseMsgService"

        private val PENDING_REQUEST_CODE = 5551
        private val PENDING_REQUEST_CODE_SYNC = 5552
        private var NOTIFICATION_REQUEST_CODE = 5553
        private val REQUEST_CODE_3 = 5554

        /**
         * This is the starting value for notification ids and is raised once per shown
         * notification.
         */
        private var NOTIFICATION_COUNTER = 600
        private var NOTIFICATION_HIGH = 580
        private var NOTIFICATION_HIGH_2 = 581
        private var NOTIFICATION_LOW = 590
        private var NOTIFICATION_LOW_2 = 591
        private val pending_sync_added_projects_ids = mutableListOf<String>()
        private val pending_sync_failed_projects_ids = mutableListOf<String>()
    }
}
