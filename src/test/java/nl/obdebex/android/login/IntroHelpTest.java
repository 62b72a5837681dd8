package nl.obdebex.android.login;

import static nl.obdebex.android.login.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.karumi.dexter.DexterActivity;

import io.realm.Realm;
import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.help.FAQCategory;
import nl.obdebex.android.network.ApiClient;
import nl.obdebex.android.ui.help.HelpActivity;
import nl.obdebex.android.ui.help.HelpCategoryActivity;
import nl.obdebex.android.ui.help.LoginHelpActivity;
import nl.obdebex.android.ui.intro.IntroActivity;
import nl.obdebex.android.ui.login.LoginActivity;
import nl.obdebex.localbackend.LocalBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

/** The intro shown before login and from its menu, and the help screens over the served FAQ. */
@RunWith(RobolectricTestRunner.class)
public class IntroHelpTest {
    /**
     * Each test starts its own backend. Every URL is built from baseUrl(), so no test depends on a
     * fixed port.
     */
    private LocalBackend backend;

    @Before
    public void setUp() {
        backend = LocalBackend.start(0);
        ApiClient.setBaseUrl(backend.baseUrl());
        // Dexter keeps its request state in a static: a request left open by an earlier test blocks the next one
        try {
            java.lang.reflect.Field instance = com.karumi.dexter.Dexter.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // If the static can't be reset, setup fails here instead of letting the test run with
            // a request left over from an earlier test.
            throw new AssertionError(e);
        }
    }

    @After
    public void tearDown() {
        backend.stop();
        // The base URL is a static. Clearing it stops the next test from reaching this test's
        // stopped backend.
        ApiClient.setBaseUrl(null);
    }

    private static TextView skip(Activity intro) {
        return intro.findViewById(R.id.introSkipButton);
    }

    @Test
    public void firstRunShowsThePagesAndSkipReturnsToLoginForTheCamera() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // On a first run, login opens the intro for a result. The result code ties the reply back
        // to that request.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(LoginActivity.Companion.getIntroRequestCode(), started.requestCode);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, started.intent).setup().get();
        ViewPager pager = intro.findViewById(R.id.introViewPager);
        // Let the pager settle before reading its adapter and the first page's title.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(intro.getString(R.string.intro_toolboxen_title), ((TextView) pager.findViewById(R.id.introTitle)).getText().toString());
        // Page 4 is the last of the 5 pages. Only there does the skip button read as the login
        // action.
        pager.setCurrentItem(4);
        assertEquals(intro.getString(R.string.intro_login), skip(intro).getText().toString());

        skip(intro).performClick();
        assertTrue(intro.isFinishing());
        // Deliver the intro's result code to login, as the framework would after the intro
        // finishes.
        shadowOf(login).receiveResult(started.intent, shadowOf(intro).getResultCode(), null);
        // Drop any further intro starts. The first other activity must be Dexter's, which asks for
        // the camera permission.
        Intent next = shadowOf(login).getNextStartedActivity();
        while (next != null && next.getComponent().getClassName().equals(IntroActivity.class.getName())) next = shadowOf(login).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void introFromTheMenuHidesSkipAndBackReturns() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Forget the intro that the first run starts, so the next started activity is the one from
        // the menu.
        shadowOf(login).clearNextStartedActivities();
        shadowOf(login).clickMenuItem(R.id.menu_intro);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // Opened from the menu, the intro offers no skip. Back is the only way out, and it still
        // yields RESULT_OK.
        assertEquals(View.GONE, skip(intro).getVisibility());
        intro.onBackPressed();
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
    }

    /** The row-th row of the list, after laying it out. */
    private static View row(RecyclerView list, int row) {
        // A RecyclerView only creates child views on layout. With an 480×800 viewport, only rows
        // that fit on screen exist, and getChildAt returns null for a row past them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(row);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void helpShowsTheServedCategoriesQuestionsAndLoginHelp() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Starting login fetches the FAQ into Realm. Wait until both served categories are stored.
        waitFor(() -> Realm.getDefaultInstance().where(FAQCategory.class).findAll().size() == 2);
        // Create and prepare the menu by hand, so the visibility set in onPrepareOptionsMenu can
        // be read.
        RoboMenu menu = new RoboMenu(login);
        login.onCreateOptionsMenu(menu);
        login.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_help_login).isVisible());

        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        RecyclerView categories = help.findViewById(R.id.helpList);
        // Two categories are stored, but the help list shows only one.
        waitFor(() -> categories.getAdapter().getItemCount() == 1);
        View card = row(categories, 0);
        assertEquals("Inspecties", text(card, R.id.faqCategoryTitle));
        card.findViewById(R.id.faqCategoryCard).performClick();
        Intent open = shadowOf(help).getNextStartedActivity();
        // The extra carries the category id "inspecties", not its title.
        assertEquals("inspecties", open.getStringExtra(HelpCategoryActivity.Companion.getExtraKey()));

        HelpCategoryActivity category = Robolectric.buildActivity(HelpCategoryActivity.class, open).setup().get();
        assertEquals("Inspecties", category.getTitle().toString());
        assertEquals("Hoe start ik een inspectie?", text(row(category.findViewById(R.id.questionList), 0), R.id.faqQuestion));

        shadowOf(login).clearNextStartedActivities();
        shadowOf(login).clickMenuItem(R.id.menu_help_login);
        LoginHelpActivity loginHelp = Robolectric.buildActivity(LoginHelpActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        RecyclerView questions = loginHelp.findViewById(R.id.questionList);
        // Let the login-help list load before counting its two questions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, questions.getAdapter().getItemCount());
        assertEquals("Ik heb geen QR-code", text(row(questions, 1), R.id.faqQuestion));
        assertFalse(text(row(questions, 1), R.id.faqAnswer).isEmpty());
    }

    @Test
    public void closedHelpScreensTakeNoMoreChanges() throws Exception {
        Robolectric.setupActivity(LoginActivity.class);
        waitFor(() -> Realm.getDefaultInstance().where(FAQCategory.class).findAll().size() == 2);
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class).setup();
        Intent open = new Intent().putExtra(HelpCategoryActivity.Companion.getExtraKey(), "inspecties");
        ActivityController<HelpCategoryActivity> category = Robolectric.buildActivity(HelpCategoryActivity.class, open).setup();
        // A one-element array lets the anonymous observer increment a count that the test reads
        // afterwards.
        int[] changes = {0};
        RecyclerView.AdapterDataObserver counter = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        };
        ((RecyclerView) help.get().findViewById(R.id.helpList)).getAdapter().registerAdapterDataObserver(counter);
        ((RecyclerView) category.get().findViewById(R.id.questionList)).getAdapter().registerAdapterDataObserver(counter);
        // Both screens are fully destroyed before the data changes. Their adapters must no longer
        // react.
        help.pause().stop().destroy();
        category.pause().stop().destroy();

        Realm.getDefaultInstance().executeTransaction(realm -> realm.where(FAQCategory.class).equalTo(FAQCategory.ID, "inspecties")
                .findFirst().getItems().get(0).setQuestion("Hoe begin ik een inspectie?"));
        // Run any pending change notifications. A destroyed screen that still listened would push
        // the count above 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, changes[0]);
    }
}
