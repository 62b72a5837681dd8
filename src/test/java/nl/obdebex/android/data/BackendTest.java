/*
 * Base class for the data-layer tests: for each test it resets Synced's sync state, starts a
 * LocalBackend and points ApiClient at it, and afterwards waits for background syncs before
 * stopping that backend. Subclasses call signIn to store and publish a token the way a login does,
 * and sync or awaitSync to wait until both of Model's flags, syncing and syncPending, are false.
 * All tests share the Model singleton, so its state carries over from one test to the next.
 */
package nl.obdebex.android.data;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import io.realm.Realm;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import nl.obdebex.android.network.ApiClient;
import nl.obdebex.android.repository.Model;
import nl.obdebex.android.toolbox.Synced;
import nl.obdebex.localbackend.LocalBackend;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Starts the local backend for each test and waits for the app's background work. */
public abstract class BackendTest {
    /**
     * Model is a singleton shared by every test, which is why each test starts by resetting sync
     * state and ends by waiting for sync.
     */
    static final Model MODEL = Model.INSTANCE;
    LocalBackend backend;
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() {
        // Retrofit answers through the main looper: a sync an earlier test left unfinished never resumes.
        Synced.resetSync();
        backend = LocalBackend.start(0);
        ApiClient.setBaseUrl(backend.baseUrl());
    }

    @After
    public void stopBackend() throws Exception {
        // Waits for work the test started before removing the backend it needs.
        awaitSync();
        backend.stop();
    }

    Realm realm() {
        return Realm.getDefaultInstance();
    }

    SharedPreferences prefs() {
        // Same file and bearer_token key that DashboardTest's logout test reads through the
        // activity.
        return app.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
    }

    /** Stores and publishes a token, as a login leaves it. */
    void signIn(String token) {
        // Stored before it is published, so code reacting to the new token already finds it in the
        // preferences.
        prefs().edit().putString("bearer_token", token).apply();
        MODEL.getTokenSubject().onNext(token);
    }

    void signIn() {
        signIn(backend.token("A7K2-9QX4"));
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // A limit of 20000, twice DashboardTest's 10000.
        Synced.waitFor(20_000, done);
    }

    static void sync(Runnable start) throws InterruptedException {
        start.run();
        awaitSync();
    }

    static void sync() throws InterruptedException {
        sync(MODEL::startSync);
    }

    static void awaitSync() throws InterruptedException {
        // Done only when both flags are false in the same check.
        await(() -> !Synced.flag("syncing") && !Synced.flag("syncPending"));
    }

    File pngFile(String name) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x8 ARGB bitmap compressed as PNG gives a small real image file for photo
            // uploads.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
