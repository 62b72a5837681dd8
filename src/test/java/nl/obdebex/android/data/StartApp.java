package nl.obdebex.android.data;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import nl.obdebex.android.network.ApiClient;
import nl.obdebex.android.repository.Model;
import nl.obdebex.localbackend.LocalBackend;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would, under Robolectric: VakwerkApplication, then the launcher activity,
 * against the local backend on loopback; saves a PNG screenshot of the screen it ends on.
 * Not part of the normal test run (surefire picks only *Test classes); run it by name:
 *   mvn -q test -Dtest=StartApp                        (first start: no user logged in)
 *   mvn -q test -Dtest=StartApp -Dobdebex.aid=A7K2-9QX4  (logs in through the app's ?aid= link, then syncs)
 * The screenshot goes to target/screenshots/ (or -Dobdebex.screenshot=FILE).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * The top of this stack is the screen on view. Started activities are pushed and finished ones
     * popped, so peek() always gives what the user would see.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalBackend backend = LocalBackend.start(0);
        // The client has to point at the backend before the first screen is built. That screen may
        // already call out during setup().
        ApiClient.setBaseUrl(backend.baseUrl());
        String aid = System.getProperty("obdebex.aid");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (aid != null) {
            // With an aid, the launcher intent becomes a VIEW of the backend's own address with
            // ?aid=, as a tapped login link would arrive. Uri.encode escapes characters that are
            // not URL-safe.
            launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(backend.baseUrl() + "?aid=" + Uri.encode(aid)));
        }
        open(launch);
        // The loop ends after 10 quiet rounds in a row (10 × 50 ms, about half a second of calm)
        // or after 60 seconds, whichever comes first.
        long end = System.currentTimeMillis() + 60_000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // A round counts as busy when a screen came or went, or a sync runs or waits. With an
            // aid it is also busy while a token subject is known but no user is loaded yet, which
            // means the login is still under way.
            boolean busy = follow(app) || flag("syncing") || flag("syncPending")
                    || (aid != null && Model.INSTANCE.getCurrentUser() == null && !Model.INSTANCE.getTokenSubject().getValue().isEmpty());
            quiet = busy ? 0 : quiet + 1;
            Thread.sleep(50);
        }
        Activity shown = screens.peek().get();
        File png = new File(System.getProperty("obdebex.screenshot", "target/screenshots/" + (aid == null ? "start.png" : "start-logged-in.png")));
        // getAbsoluteFile() makes sure a bare file name still has a parent directory to create.
        png.getAbsoluteFile().getParentFile().mkdirs();
        View decor = shown.getWindow().getDecorView();
        // The decor size follows the @Config qualifiers: w360dp-h640dp at xhdpi (2 px per dp)
        // gives a 720 by 1280 pixel bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Local backend: " + backend.baseUrl());
        System.out.println("Screen: " + shown.getClass().getName() + (aid == null ? "" : ", user: "
                + (Model.INSTANCE.getCurrentUser() == null ? "none" : Model.INSTANCE.getCurrentUser().getFullname())));
        System.out.println("Screenshot: " + png.getAbsolutePath());
        backend.stop();
    }

    private void open(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component. asSubclass throws if that class is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!screens.isEmpty()) {
            // The covered screen is paused and stopped, as Android does when another activity
            // comes on top.
            screens.peek().pause().stop();
        }
        screens.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** Moves between screens as Android would: a started activity comes on top, a finished one goes. */
    private boolean follow(Application app) throws ClassNotFoundException {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            open(next);
            return true;
        }
        // The bottom screen is never popped, so a screenshot always has an activity to draw even
        // if the launcher finishes itself.
        if (screens.size() > 1 && screens.peek().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
            // The screen that is uncovered again goes through restart and resume, as it would on a
            // device.
            screens.peek().restart().resume();
            return true;
        }
        return false;
    }

    /**
     * This reads a private static boolean of Model by name. A renamed field throws
     * NoSuchFieldException here, and getBoolean(null) works only because the field is static.
     */
    private static boolean flag(String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = Model.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getBoolean(null);
    }
}
