package nl.obdebex.android.toolbox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import nl.obdebex.android.network.ApiClient;
import nl.obdebex.android.repository.Model;
import nl.obdebex.localbackend.LocalBackend;

/** Starts the local backend, logs Jan de Vries in and waits for a full sync. */
public final class Synced {
    public static LocalBackend start() {
        resetSync();
        LocalBackend backend = LocalBackend.start(0);
        ApiClient.setBaseUrl(backend.baseUrl());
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
        // test's store was emptied, must not leave it "syncing" for this one.
        try {
            java.lang.reflect.Field syncing = Model.class.getDeclaredField("syncing");
            syncing.setAccessible(true);
            syncing.setBoolean(Model.INSTANCE, false);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static String text(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    public static void waitFor(BooleanSupplier condition) {
        waitFor(30000, condition);
    }

    /** Runs the main looper until the condition holds (background HTTP and Rx work), at most the given ms. */
    public static void waitFor(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
