/*
 * Robolectric tests of the dashboard screen, the finished-items bottom sheet and the settings
 * logout, each run against a LocalBackend started fresh for that test. setUp clears Model's static
 * syncing flag by reflection, starts the backend and points ApiClient at it. tearDown waits for
 * that flag to drop before stopping the backend, so no sync outlives the backend it talks to. Most
 * tests publish a backend token on Model's token subject, build MainActivity through loggedIn and
 * wait for the sync the screen starts. Some first change the backend's data through seed, so that
 * sync sees finished items, an unassigned toolbox or a required update.
 */
package nl.obdebex.android.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import nl.obdebex.android.R;
import nl.obdebex.android.network.ApiClient;
import nl.obdebex.android.repository.Model;
import nl.obdebex.android.toolbox.Synced;
import nl.obdebex.android.ui.dashboard.DashboardItemFragment;
import nl.obdebex.android.ui.dashboard.MainActivity;
import nl.obdebex.android.ui.dashboard.fragment.InspectionAdapter;
import nl.obdebex.android.ui.settings.SettingsActivity;
import nl.obdebex.localbackend.LocalBackend;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Started intents are compared by class name string, so the tests need no reference to the
     * login activity class.
     */
    private static final String LOGIN = "nl.obdebex.android.ui.login.LoginActivity";
    private LocalBackend backend;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Cleared first, because loggedIn and tearDown both wait for this flag to drop and would
        // otherwise wait out their whole limit.
        syncingFlag().setBoolean(null, false);
        backend = LocalBackend.start(0);
        // Set after start, so every request in the test goes to this test's own backend.
        ApiClient.setBaseUrl(backend.baseUrl());
    }

    @After
    public void tearDown() {
        // Lets any sync the test started finish before its backend disappears, so the flag isn't
        // left set for the next test.
        waitFor(() -> !syncing());
        backend.stop();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Uses a limit of 10000, half of the 20000 that BackendTest passes to the same helper.
        Synced.waitFor(10000, condition);
    }

    /** Model's sync-running flag; a sync of an earlier test class that died (backend gone) leaves it set. */
    private static Field syncingFlag() throws ReflectiveOperationException {
        // The flag is read with getBoolean(null), so it must be a static field of Model.
        Field field = Model.class.getDeclaredField("syncing");
        field.setAccessible(true);
        return field;
    }

    private static boolean syncing() {
        try {
            return syncingFlag().getBoolean(null);
        } catch (ReflectiveOperationException e) {
            // Wraps the checked exception so syncing can be called inside BooleanSupplier lambdas,
            // which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** The backend's data, to give the user finished items or ask for an update. */
    private JsonObject seed() throws ReflectiveOperationException {
        Field field = LocalBackend.class.getDeclaredField("data");
        field.setAccessible(true);
        // Tests change the returned object in place, before the next sync asks the backend for
        // data.
        return (JsonObject) field.get(backend);
    }

    /** Jan de Vries logged in; the app's own sync (started by the screen) has finished. */
    private MainActivity openLoggedIn() {
        return loggedIn().get();
    }

    private ActivityController<MainActivity> loggedIn() {
        // The token is published before setup, so the screen finds it on start; without a token it
        // opens login, as startWithoutTokenOpensLogin shows.
        Model.INSTANCE.getTokenSubject().onNext(backend.token("A7K2-9QX4"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Returns only after the screen's own sync, so callers see the downloaded user and items.
        waitFor(() -> !syncing());
        return controller;
    }

    /** Every toolbox and inspection of the backend is done by the user. */
    private void finishAll() throws ReflectiveOperationException {
        for (String list : new String[]{"toolboxes", "inspections"}) {
            for (var item : seed().getAsJsonArray(list)) {
                // Each item gets resultsBy {"u1": {"complete": true}}; u1 is the id that the test
                // aid's tokens begin with (lb-u1-) in DataJobsTest.
                JsonObject results = new JsonObject();
                results.addProperty("complete", true);
                JsonObject by = new JsonObject();
                by.add("u1", results);
                // JsonObject.add replaces any resultsBy the item already had.
                item.getAsJsonObject().add("resultsBy", by);
            }
        }
    }

    /** Goes away and comes back to the front (another screen over it). */
    private static void restart(ActivityController<MainActivity> controller) {
        // A full stop and restart, not only pause and resume, mimics another screen covering this
        // one; the wait then covers the sync that coming back may start.
        controller.pause().stop().restart().resume();
        waitFor(() -> !syncing());
    }

    private static Intent started(View clicked) {
        clicked.performClick();
        // Runs the work the click posted on the main looper before the next started intent is
        // read; the result is null if the click started nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void startWithoutTokenOpensLogin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LOGIN, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A stored token the backend doesn't know: every 401 logs out, and one login screen opens. */
    @Test
    public void staleTokenOpensLoginOnce() {
        // The backend doesn't know this token, so each request of the screen's sync is answered
        // with 401.
        Model.INSTANCE.getTokenSubject().onNext("stale");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until logout has emptied the token and the sync has stopped.
        waitFor(() -> Model.INSTANCE.getTokenSubject().getValue().isEmpty() && !syncing());
        // An extra 500 ms lets late 401 answers open further login screens, if they would, before
        // the count is taken.
        long settle = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settle);
        int logins = 0;
        // Drains every started intent; exactly one must be the login screen, however many requests
        // failed.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (LOGIN.equals(next.getComponent().getClassName())) logins++;
        }
        assertEquals(1, logins);
    }

    @Test
    public void startWithTokenShowsOpenItemsAndWelcome() {
        MainActivity activity = openLoggedIn();
        // Three pages, one per open to-do item of the backend's data.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals("Welkom Jan de Vries", ((TextView) activity.findViewById(R.id.welcomeText)).getText().toString());
        // Hidden because there are open items; finishedItemsInTabsSearchAndOpen checks the
        // opposite case.
        assertEquals(View.GONE, activity.findViewById(R.id.noContentText).getVisibility());
    }

    /** A login link arriving at the running screen (singleTask: onNewIntent) logs in and fills it. */
    @Test
    public void loginLinkLogsIn() {
        // Paused right after setup, so the link arrives at a running but paused screen, and resume
        // then handles it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fieldsafe.example/login?aid=A7K2-9QX4")));
        controller.resume();
        // Two waits in order: the token appears first, then the sync it triggers has to finish.
        waitFor(() -> !Model.INSTANCE.getTokenSubject().getValue().isEmpty());
        waitFor(() -> !syncing());
        // The handled link's data is removed from the activity's intent.
        assertNull(controller.get().getIntent().getData());
        assertEquals("Welkom Jan de Vries", ((TextView) controller.get().findViewById(R.id.welcomeText)).getText().toString());
    }

    @Test
    public void executeOpensInspectionOrToolbox() {
        MainActivity activity = openLoggedIn();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        Map<String, Intent> opened = new HashMap<>();
        // Each page is selected and the looper idled, so that page's fragment is the resumed one;
        // isResumed then singles out the visible page among all fragments.
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
                if (page instanceof DashboardItemFragment && page.isResumed()) {
                    Intent intent = started(page.requireView().findViewById(R.id.executeButton));
                    // The key joins the short class name with both extras, and the missing extra
                    // prints as null, e.g. toolbox tb1 gives ".ui.toolbox.ToolboxActivity
                    // tb1null".
                    opened.put(intent.getComponent().getShortClassName() + " " + intent.getStringExtra("toolboxId")
                            + intent.getStringExtra("inspectionId"), intent);
                }
            }
        }
        // The toolbox intent also carries the assignment id as1.
        assertEquals("as1", opened.get(".ui.toolbox.ToolboxActivity tb1null").getStringExtra("assignId"));
        assertTrue(opened.containsKey(".ui.inspection.InspectionActivity nullin1"));
    }

    /** A toolbox the office unassigns leaves the dashboard at the sync of its next coming to the front. */
    @Test
    public void unassignedToolboxLeavesTheDashboard() throws Exception {
        Model.INSTANCE.getTokenSubject().onNext(backend.token("A7K2-9QX4"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !syncing());
        ViewPager pager = controller.get().findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // Emptying tb1's assignedTo list in the backend's data unassigns it before the next sync.
        for (var item : seed().getAsJsonArray("toolboxes")) {
            if (item.getAsJsonObject().get("id").getAsString().equals("tb1")) item.getAsJsonObject().add("assignedTo", new com.google.gson.JsonArray());
        }
        // Pause and resume alone are enough to start the sync; idle runs the posted work before
        // the wait.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !syncing());
        // Three pages drop to two, and tb1 is gone from the stored to-do items too.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(Model.INSTANCE.getCurrentUser().getToDoItems().stream().noneMatch(item -> item.getId().equals("tb1")));
    }

    @Test
    public void finishedItemsInTabsSearchAndOpen() throws Exception {
        // Finished before login, so the first sync already downloads everything as done.
        finishAll();
        MainActivity activity = openLoggedIn();
        // Every item is done: the dashboard shows its empty state
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noContentImage).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noContentText).getVisibility());

        View sheet = activity.findViewById(R.id.bottomSheet);
        Toolbar toolbar = sheet.findViewById(R.id.toolbar);
        // Every image button in the sheet's toolbar is clicked, because the test doesn't address
        // them by id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        // Advances the main looper's clock by 2 s, so delayed posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView list = sheet.findViewById(R.id.itemsList);
        // Two finished toolboxes on the first tab, matching the user's two toolboxes in
        // DataJobsTest.
        assertEquals(2, list.getAdapter().getItemCount());

        toolbar.getMenu().performIdentifierAction(R.id.menu_afgerond_search, 0);
        ((EditText) sheet.findViewById(R.id.searchInput)).setText("GEVAARLIJKE");
        // The search runs from a delayed post, so the clock must move on before the count changes
        // from 2 to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, list.getAdapter().getItemCount());
        // Measure and layout make the RecyclerView bind view holders; without them
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1000);
        Intent toolbox = started(list.findViewHolderForAdapterPosition(0).itemView);
        assertEquals("tb2", toolbox.getStringExtra("toolboxId"));

        ((TabLayout) sheet.findViewById(R.id.tabLayout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A new layout binds holders for the switched adapter's rows.
        list.layout(0, 0, 720, 1000);
        Intent inspection = started(list.findViewHolderForAdapterPosition(0).itemView);
        assertEquals("in1", inspection.getStringExtra("inspectionId"));
    }

    @Test
    public void mandatoryUpdateStopsTheUser() throws Exception {
        // A minimumVersion of 9.0 in the status makes the sync demand an update.
        seed().getAsJsonObject("status").addProperty("minimumVersion", "9.0");
        MainActivity activity = openLoggedIn();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.mandatory_update_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The sync stopped at the status: no user was loaded
        assertEquals("", ((TextView) activity.findViewById(R.id.welcomeText)).getText().toString());
        // The dialog's positive button must finish the activity, which stops the user.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutFromSettingsClearsTokenAndOpensLogin() {
        // The token is published without MainActivity, since the logout starts from settings
        // alone.
        Model.INSTANCE.getTokenSubject().onNext(backend.token("A7K2-9QX4"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(LOGIN, started(settings.findViewById(R.id.logoutAction)).getComponent().getClassName());
        assertEquals("", Model.INSTANCE.getTokenSubject().getValue());
        // The stored token is overwritten with an empty string rather than removed; if it were
        // removed, the null default would come back instead.
        assertEquals("", settings.getSharedPreferences("shared_prefs", 0).getString("bearer_token", null));
        assertTrue(settings.isFinishing());
    }

    /** The to-do list changes (as a sync does) after the dashboard was closed: its views stay as they were. */
    @Test
    public void closedDashboardIgnoresLaterChanges() {
        ActivityController<MainActivity> controller = loggedIn();
        controller.pause().stop().destroy();
        // The to-do items are cleared in a Realm transaction after destroy; idle delivers the
        // change notifications on the main looper.
        Realm.getDefaultInstance().executeTransaction(r -> Model.INSTANCE.getCurrentUser().getToDoItems().clear());
        shadowOf(Looper.getMainLooper()).idle();
        // GONE means nothing switched on the empty state after the screen was destroyed.
        assertEquals(View.GONE, controller.get().findViewById(R.id.noContentImage).getVisibility());
    }

    /** The user opens the search, types and leaves at once: neither the fade nor the pending search may run on the gone screen. */
    @Test
    public void leavingRightAfterTypingASearch() {
        ActivityController<MainActivity> controller = loggedIn();
        View sheet = controller.get().findViewById(R.id.bottomSheet);
        Toolbar toolbar = sheet.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        // Same steps as finishedItemsInTabsSearchAndOpen, up to typing the search text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        toolbar.getMenu().performIdentifierAction(R.id.menu_afgerond_search, 0);
        ((EditText) sheet.findViewById(R.id.searchInput)).setText("GEVAARLIJKE");
        controller.pause().stop().destroy();
        // Moves the clock past the fade and the delayed search; the test passes if neither throws
        // on the destroyed screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** After coming back (twice), one change to a finished toolbox refreshes the finished list once. */
    @Test
    public void finishedListRefreshesOncePerChange() throws Exception {
        finishAll();
        ActivityController<MainActivity> controller = loggedIn();
        // Two returns to the front; each could register listeners again, which the single expected
        // refresh would expose.
        restart(controller);
        restart(controller);
        // A one-element array, so the anonymous observer can increment a value the test reads
        // afterwards.
        int[] refreshes = {0};
        ((RecyclerView) controller.get().findViewById(R.id.itemsList)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });
        // A change to one finished toolbox, made the same way a sync would write it.
        Realm.getDefaultInstance().executeTransaction(r -> Model.INSTANCE.getCurrentUser().getToolboxes().get(0).setTitle("Gewijzigd"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, refreshes[0]);
    }

    @Test
    public void inspectionsTabStaysAfterComingBack() throws Exception {
        finishAll();
        ActivityController<MainActivity> controller = loggedIn();
        ((TabLayout) controller.get().findViewById(R.id.tabLayout)).getTabAt(1).select();
        restart(controller);
        assertTrue(((RecyclerView) controller.get().findViewById(R.id.itemsList)).getAdapter() instanceof InspectionAdapter);
    }
}
