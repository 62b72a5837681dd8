/*
 * Feeds intents to the app's Firebase messaging service the way Firebase hands them over, each
 * through deliver, which builds, creates and starts the service. A message intent must produce a
 * notification and a sync that loads the user; a new-token intent must end with the token stored
 * as sent and posted to the backend's pushtoken endpoint. Both tests sign in first, so the backend
 * accepts the requests.
 */
package nl.obdebex.android.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import nl.obdebex.android.push.MyFirebaseMessagingService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Messages and tokens as Firebase hands them to the app's service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends BackendTest {
    private static void deliver(Intent intent) {
        // startCommand with flags 0 and start id 1 hands the intent to the service, as one start
        // would.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void aMessageShowsANotificationAndStartsASync() throws Exception {
        signIn();
        // The title and body ride in the gcm.notification extras; type tells the service what kind
        // of message it is.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", "new_toolbox")
                .putExtra("gcm.notification.title", "Nieuwe toolbox").putExtra("gcm.notification.body", "Veilig werken langs de weg"));
        awaitSync();
        // The first notification posted must carry the message's title.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Nieuwe toolbox", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Jan de Vries", MODEL.getCurrentUser().getFullname());
    }

    @Test
    public void aNewTokenIsStoredAndSentToTheBackend() throws Exception {
        signIn();
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-123"));
        // The default preferences' sent_to_server flag becoming true marks the end of the upload;
        // only then is the backend's record read.
        await(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sent_to_server", false));
        assertEquals("fcm-123", backend.posted("pushtoken").get(0).get("token").getAsString());
    }
}
