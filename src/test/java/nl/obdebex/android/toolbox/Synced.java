package nl.obdebex.android.toolbox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import nl.obdebex.android.network.ApiClient;
import nl.obdebex.android.repository.Model;
import nl.obdebex.localbackend.LocalBackend;
import org.junit.After;
import org.junit.Before;

/**
 * Starts the local backend, logs Jan de Vries in and waits for a full sync; a test class that
 * extends it does so before each test and stops the backend after.
 */
public class Synced {
    protected LocalBackend backend;

    @Before
    public void startSynced() {
        backend = start();
    }

    @After
    public void stopSynced() {
        backend.stop();
    }

    public static LocalBackend start() {
        // Clears the sync flags first, so the sync below starts from a clean state.
        resetSync();
        LocalBackend backend = LocalBackend.start(0);
        ApiClient.setBaseUrl(backend.baseUrl());
        // After the token is set, the method waits until syncAll calls back.
        Model.INSTANCE.getTokenSubject().onNext(backend.token("A7K2-9QX4"));
        AtomicBoolean done = new AtomicBoolean();
        Model.INSTANCE.syncAll(() -> {
            done.set(true);
            return Unit.INSTANCE;
        });
        waitFor(done::get);
        return backend;
    }

    public static void resetSync() {
        // Model is one object for the whole JVM: a sync of an earlier test, cut off when that
        // test's store was emptied, must not leave it "syncing" (or a sync pending) for this one.
        try {
            for (String name : new String[]{"syncing", "syncPending"}) {
                java.lang.reflect.Field field = Model.class.getDeclaredField(name);
                field.setAccessible(true);
                // The flags are static fields, so the target object is null.
                field.setBoolean(null, false);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** One of Model's private sync flags ("syncing", "syncPending"). */
    public static boolean flag(String name) {
        try {
            java.lang.reflect.Field field = Model.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            // An AssertionError, so a missing flag fails the test rather than erroring out.
            throw new AssertionError(e);
        }
    }

    public static String text(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    public static void waitFor(BooleanSupplier condition) {
        // The default limit is 30 s.
        waitFor(30000, condition);
    }

    /** Runs the main looper until the condition holds (background HTTP and Rx work), at most the given ms. */
    public static void waitFor(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The time limit is checked before each round, so a condition that never holds ends
            // with "timed out".
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs callbacks posted from background threads. The 20 ms sleep lets that background
            // work progress between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final idle runs anything posted along with the last change.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
