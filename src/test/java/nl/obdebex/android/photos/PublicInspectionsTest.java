package nl.obdebex.android.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import kotlin.Unit;
import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.ToDoItem;
import nl.obdebex.android.model.objects.inspection.Inspection;
import nl.obdebex.android.model.objects.inspection.InspectionResults;
import nl.obdebex.android.network.ApiClient;
import nl.obdebex.android.repository.Model;
import nl.obdebex.android.toolbox.Synced;
import nl.obdebex.android.ui.inspection.InspectionActivity;
import nl.obdebex.android.ui.inspection.public_.PublicInspectionsActivity;
import nl.obdebex.localbackend.LocalBackend;

/** The public inspections screen against the local backend (one public inspection, pub1). */
@RunWith(RobolectricTestRunner.class)
public class PublicInspectionsTest {
    private LocalBackend backend;

    @Before
    public void setUp() {
        // The base url comes from the started instance, so no fixed port is assumed.
        backend = LocalBackend.start(0);
        ApiClient.setBaseUrl(backend.baseUrl());
        Model.INSTANCE.getTokenSubject().onNext(backend.token("A7K2-9QX4"));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * A 10 s limit instead of the 30 s default.
     */
    static void waitFor(BooleanSupplier condition) {
        Synced.waitFor(10000, condition);
    }

    private static void sync() {
        AtomicBoolean done = new AtomicBoolean();
        // The callback is a Kotlin function, so it must return Unit.INSTANCE.
        Model.INSTANCE.syncAll(() -> {
            done.set(true);
            return Unit.INSTANCE;
        });
        waitFor(done::get);
        // Logged out again, so the screen's own sync on resume doesn't race the test.
        Model.INSTANCE.getTokenSubject().onNext("");
    }

    private static RecyclerView list(PublicInspectionsActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // A fixed 1000x1500 size lays the rows out, so getChildAt finds them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1500);
        return list;
    }

    private static PublicInspectionsActivity open() {
        return Robolectric.buildActivity(PublicInspectionsActivity.class).setup().get();
    }

    @Test
    public void listsThePublicInspectionsFromTheBackend() {
        sync();
        PublicInspectionsActivity activity = open();
        RecyclerView list = list(activity);
        // The backend holds one public inspection, so the list has one row.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Zelfinspectie werkplaats", ((TextView) row.findViewById(R.id.publicInspectionTitle)).getText().toString());
        assertEquals("KAM-afdeling", ((TextView) row.findViewById(R.id.publicInspectionAuthor)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyState).getVisibility());
    }

    @Test
    public void pullToRefreshLoadsTheList() {
        // Without a sync first the list is empty, so the empty state shows.
        PublicInspectionsActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyState).getVisibility());
        SwipeRefreshLayout refresher = activity.findViewById(R.id.refresher);
        // setRefreshing alone does not call the listener. The listener is read by reflection and
        // called the way a swipe would.
        refresher.setRefreshing(true);
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(refresher, "mListener");
        listener.onRefresh();
        // Waits for both the spinner to stop and the empty state to hide.
        waitFor(() -> !refresher.isRefreshing() && activity.findViewById(R.id.emptyState).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(1, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void startOpensTheInspection() {
        sync();
        PublicInspectionsActivity activity = open();
        // Waits for the row, since the list may fill after setup returns.
        waitFor(() -> list(activity).getChildCount() == 1);
        list(activity).getChildAt(0).findViewById(R.id.publicInspectionStart).performClick();
        Intent started;
        // Other activities may be started first, so this loops until it reaches the
        // InspectionActivity.
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (!InspectionActivity.class.getName().equals(started.getComponent().getClassName()));
        assertEquals("pub1", started.getStringExtra("inspectionId"));
    }

    @Test
    public void closedScreenNoLongerFollowsTheList() {
        sync();
        ActivityController<PublicInspectionsActivity> controller = Robolectric.buildActivity(PublicInspectionsActivity.class).setup();
        View emptyState = controller.get().findViewById(R.id.emptyState);
        // After destroy, deleting pub1 must leave emptyState GONE: the closed screen no longer
        // reacts to the store.
        controller.pause().stop().destroy();
        Realm.getDefaultInstance().executeTransaction(realm -> realm.where(ToDoItem.class).equalTo(ToDoItem.Companion.getID(), "pub1").findFirst().deleteFromRealm());
        assertEquals(View.GONE, emptyState.getVisibility());
    }

    /** Finished results of pub1 that the backend refuses (it no longer has pub1) come back unfinished: a tap opens them again. */
    @Test
    public void resultsTheBackendRefusesComeBackUnfinished() throws ReflectiveOperationException {
        sync();
        InspectionResults[] results = new InspectionResults[1];
        Realm.getDefaultInstance().executeTransaction(realm -> {
            Inspection inspection = realm.where(ToDoItem.class).equalTo(ToDoItem.Companion.getID(), "pub1").findFirst().getInspection();
            // Creates the results inside the same transaction when there are none yet.
            if (inspection.getResults() == null) {
                inspection.setResults(realm.createObject(InspectionResults.class));
            }
            results[0] = inspection.getResults();
            results[0].setComplete(true);
            results[0].setModified(true);
            results[0].setDate(new Date());
        });
        // The backend data is private, so it is reached by reflection. Index 0 of
        // "publicInspections" is pub1, the only entry.
        Field data = LocalBackend.class.getDeclaredField("data");
        data.setAccessible(true);
        ((JsonObject) data.get(backend)).getAsJsonArray("publicInspections").remove(0);
        // sync() logged out, so this logs in again before the upload is started.
        Model.INSTANCE.getTokenSubject().onNext(backend.token("A7K2-9QX4"));
        Model.INSTANCE.syncIfIdle();
        // The refused results must drop complete and their date while keeping modified set.
        waitFor(() -> !results[0].getComplete());
        assertNull(results[0].getDate());
        assertTrue(results[0].getModified());
        PublicInspectionsActivity activity = open();
        // Drains started intents, so the next one is the tap's.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        list(activity).getChildAt(0).findViewById(R.id.publicInspectionStart).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InspectionActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("pub1", started.getStringExtra("inspectionId"));
    }

    @Test
    public void resultsPendingUploadShowTheDialog() {
        sync();
        Realm.getDefaultInstance().executeTransaction(realm -> {
            Inspection inspection = realm.where(ToDoItem.class).equalTo(ToDoItem.Companion.getID(), "pub1").findFirst().getInspection();
            if (inspection.getResults() == null) {
                inspection.setResults(realm.createObject(InspectionResults.class));
            }
            // Complete and modified means results pending upload: a tap shows the dialog, starts
            // nothing and keeps the screen open.
            inspection.getResults().setComplete(true);
            inspection.getResults().setModified(true);
        });
        PublicInspectionsActivity activity = open();
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        list(activity).getChildAt(0).findViewById(R.id.publicInspectionStart).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_pending_inspection_title), shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
