/*
 * Tests logging in by QR code and by PIN against a LocalBackend that is started on a free port
 * before each test and stopped after it, with ApiClient pointed at it. A scan is simulated by
 * feeding a Barcode straight into the activity's barcode processor, so no camera is used. Outcomes
 * are read from toasts, dialogs, whether the activity is finishing, and the value of Model's token
 * subject. Background HTTP and Rx work is awaited with waitFor. The last two tests check focus
 * handling and camera release, reading private camera fields by reflection.
 */
package nl.obdebex.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import nl.obdebex.android.CameraFocus;
import nl.obdebex.android.R;
import nl.obdebex.android.network.ApiClient;
import nl.obdebex.android.repository.Model;
import nl.obdebex.android.toolbox.Synced;
import nl.obdebex.android.ui.login.CodeLoginActivity;
import nl.obdebex.android.ui.login.LoginActivity;
import nl.obdebex.localbackend.LocalBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** Logging in: a scanned QR code, a PIN, and the no-connection banner. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The banner test replaces this with a restarted backend, so tearDown stops whichever instance
     * is current.
     */
    private LocalBackend backend;

    @Before
    public void setUp() {
        // Port 0 lets the system choose a free port; baseUrl then gives the address for ApiClient.
        backend = LocalBackend.start(0);
        ApiClient.setBaseUrl(backend.baseUrl());
    }

    @After
    public void tearDown() {
        backend.stop();
        // Clearing the base URL keeps this backend's address out of later tests.
        ApiClient.setBaseUrl(null);
    }

    /** Runs the main looper until done holds (background HTTP and Rx work), at most 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        Synced.waitFor(10_000, done);
    }

    private static String token() {
        // Empty when no one is logged in, as the failure tests assert.
        return Model.INSTANCE.getTokenSubject().getValue();
    }

    private static LoginActivity scan(LoginActivity activity, String url) {
        Barcode code = new Barcode();
        code.format = Barcode.QR_CODE;
        code.rawValue = url;
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(0, code);
        // Calling receiveDetections directly skips the camera; the QR code is the only detection,
        // at key 0.
        activity.getBarcodeProcessor().receiveDetections(new Detector.Detections<>(items));
        return activity;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void qrCodeOfTheDomainWithAnAidLogsInAndLeaves() throws Exception {
        // A URL on the backend's own host with an aid query parameter is accepted, logs in and
        // closes the screen.
        LoginActivity activity = scan(Robolectric.setupActivity(LoginActivity.class), backend.baseUrl() + "login?aid=A7K2-9QX4");
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.logged_in_toast_message), toast());
        assertFalse(token().isEmpty());
    }

    @Test
    public void qrCodeOfAnotherHostOrWithoutAidIsNotRecognized() {
        LoginActivity activity = scan(Robolectric.setupActivity(LoginActivity.class), "https://example.org/login?aid=A7K2-9QX4");
        assertEquals(activity.getString(R.string.login_toast_not_recognized), toast());
        // Each further scan comes 2.5 s after the previous one and gets its own toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        scan(activity, backend.baseUrl() + "login?pin=4821");
        // The app's own host without a query, or with a pair without "="
        for (String url : new String[]{backend.baseUrl(), backend.baseUrl() + "login?aid"}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            scan(activity, url);
        }
        // One toast for each rejected scan: the other host, a pin in place of an aid, no query,
        // and aid with no value.
        assertEquals(4, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        assertEquals("", token());
    }

    @Test
    public void unknownAidGetsTheToastAndDisabledAccountTheDialog() throws Exception {
        LoginActivity activity = scan(Robolectric.setupActivity(LoginActivity.class), backend.baseUrl() + "login?aid=NOPE-0000");
        waitFor(() -> activity.getString(R.string.login_toast_not_valid).equals(toast()));
        // 1.5 s passes before the disabled-account scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        scan(activity, backend.baseUrl() + "login?aid=D1S4-BLED");
        // A disabled account gets an AlertDialog instead of a toast, and the screen stays open.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.account_disabled), message.getText().toString());
        assertFalse(activity.isFinishing());
    }

    private CodeLoginActivity loginWithPin(String pin) {
        CodeLoginActivity activity = Robolectric.setupActivity(CodeLoginActivity.class);
        ((EditText) activity.findViewById(R.id.pinInput)).setText(pin);
        activity.findViewById(R.id.button_login).performClick();
        return activity;
    }

    @Test
    public void knownPinLogsIn() throws Exception {
        CodeLoginActivity activity = loginWithPin("4821");
        waitFor(activity::isFinishing);
        assertFalse(token().isEmpty());
    }

    @Test
    public void emptyOrWrongPinIsNotValid() throws Exception {
        CodeLoginActivity empty = loginWithPin("");
        // Counting toasts lets the second attempt wait for its own answer rather than the first
        // attempt's toast.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        CodeLoginActivity wrong = loginWithPin("9999");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(wrong.getString(R.string.login_toast_not_valid), toast());
        assertFalse(empty.isFinishing() || wrong.isFinishing());
        assertEquals("", token());
    }

    @Test
    public void backendDownShowsTheBannerAndRetryChecksAgain() throws Exception {
        // Stopping the backend before the screen opens makes its connection check fail, so the
        // banner and retry button both appear.
        backend.stop();
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        View banner = activity.findViewById(R.id.noConnectionAvailable);
        View retry = activity.findViewById(R.id.noConnectionTryAgain);
        waitFor(() -> banner.getVisibility() == View.VISIBLE && retry.getVisibility() == View.VISIBLE);

        backend = LocalBackend.start(0);
        ApiClient.setBaseUrl(backend.baseUrl());
        retry.performClick();
        // Retry hides itself at once; the banner goes only after the check against the new backend
        // succeeds.
        assertEquals(View.GONE, retry.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> banner.getVisibility() == View.GONE);
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the owner's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void focusModeOfASourceWithoutCameraIsNotApplied() {
        // A CameraSource built with a null detector and never started holds no camera, so
        // applyFocusMode returns false.
        CameraSource source = new CameraSource.Builder(RuntimeEnvironment.getApplication(), null).build();
        assertFalse(CameraFocus.INSTANCE.applyFocusMode(source, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE));
    }

    @Test
    public void cameraStartedAgainAfterTheIntroStopsTheSourceItReplaces() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.cameraView)).getFakeSurfaceHolder();
        // The callbacks are copied before surfaceCreated is called so the loop does not walk a
        // list that a callback may change.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        // The Camera inside the activity's cameraSource, read through two private fields once the
        // surface exists.
        Camera first = (Camera) field(field(activity, "cameraSource"), "camera");
        ShadowActivity.IntentForResult intro = shadowOf(activity).getNextStartedActivityForResult();
        // Returning from the intro starts the camera again with a new source, and the camera of
        // the source it replaces must be released.
        shadowOf(activity).receiveResult(intro.intent, Activity.RESULT_OK, null);
        assertTrue(shadowOf(first).isReleased());
    }
}
