/*
 * Exercises the inspection screen end to end under Robolectric. It covers opening an assigned or a
 * self-assignable inspection, filling the general tab through the project and employee pickers,
 * starting, and answering questions with remarks and photos. It also covers finishing and
 * uploading, plus lifecycle cases. Data comes from Realm as the Synced base leaves it, and helpers
 * look items up by id; started writes results as if the general tab had already been started. Each
 * test opens InspectionActivity with an inspectionId extra, then clicks views, tabs and dialogs
 * and idles the main looper so posted work completes. It then checks Realm and what the local
 * backend received. Fine location is granted before every test and sync state is reset after each
 * one.
 */
package nl.obdebex.android.inspection;

import static nl.obdebex.android.toolbox.Synced.text;
import static nl.obdebex.android.toolbox.Synced.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import io.realm.Realm;
import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.Remark;
import nl.obdebex.android.model.objects.ToDoItem;
import nl.obdebex.android.model.objects.inspection.InspectionItemResult;
import nl.obdebex.android.model.objects.inspection.InspectionResults;
import nl.obdebex.android.network.ApiClient;
import nl.obdebex.android.repository.Model;
import nl.obdebex.android.toolbox.Synced;
import nl.obdebex.android.ui.inspection.EmployeePickerActivity;
import nl.obdebex.android.ui.inspection.InspectionActivity;
import nl.obdebex.android.ui.inspection.InspectionQuestionView;
import nl.obdebex.android.ui.inspection.ProjectPickerActivity;
import nl.obdebex.android.ui.shared.photoselection.PhotoPickerFragment;
import nl.obdebex.android.ui.shared.photoselection.PhotoPickerView;
import nl.obdebex.android.ui.views.DoubleTextView;

@RunWith(RobolectricTestRunner.class)
public class InspectionTest extends Synced {
    @Before
    public void setUp() {
        // Granting fine location before each test makes any permission check the screen does
        // succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // Called after every test so sync state changed by one test does not reach the next.
        resetSync();
    }

    /**
     * Tests wait for this flag to be false so their checks see a sync that has finished.
     */
    private static boolean syncing() {
        return flag("syncing");
    }

    /**
     * Returns null when no item has the id, which makes the helpers built on it throw.
     */
    private static ToDoItem item(String id) {
        return Realm.getDefaultInstance().where(ToDoItem.class).equalTo(ToDoItem.Companion.getID(), id).findFirst();
    }

    private static InspectionResults results(String id) {
        return item(id).getInspection().getResults();
    }

    /** Results as the general tab leaves them once started, with the answers given for c..i1, c..i2, ... */
    private static void started(String id, String... answers) {
        // initResults runs first, outside the transaction, so results(id) below has an object to
        // set fields on.
        item(id).getInspection().initResults();
        Realm.getDefaultInstance().executeTransaction(realm -> {
            results(id).setStarted(true);
            results(id).setWeatherType("sunny");
            // Answers map to item ids by position: for in1 the ids are c1i1, c1i2, c2i1, c2i2, for
            // any other id c3i1 and c3i2. So started("in1", "ok", "", "ok", "nok") stores c1i1 ok,
            // c1i2 empty, c2i1 ok and c2i2 nok. More answers than ids throw
            // ArrayIndexOutOfBoundsException.
            String[] ids = id.equals("in1") ? new String[]{"c1i1", "c1i2", "c2i1", "c2i2"} : new String[]{"c3i1", "c3i2"};
            for (int i = 0; i < answers.length; i++) {
                InspectionItemResult result = new InspectionItemResult();
                result.setId(ids[i]);
                result.setResult(answers[i]);
                results(id).getResults().add(realm.copyToRealm(result));
            }
        });
    }

    private static ActivityController<InspectionActivity> open(String id) {
        return Robolectric.buildActivity(InspectionActivity.class, new Intent().putExtra("inspectionId", id)).setup();
    }

    /**
     * General-tab fields are DoubleTextViews; any other id throws ClassCastException.
     */
    private static String field(Activity activity, int id) {
        return ((DoubleTextView) activity.findViewById(id)).getText();
    }

    /** Touches tab i of the pager's tab strip; true when the touch was swallowed with the start hint. */
    private static boolean touchBlocked(InspectionActivity activity, int i) {
        // Toasts are reset first so a hint left by an earlier touch can't make this return true.
        ShadowToast.reset();
        // The first child of a TabLayout is its strip of tab views, so child i of the strip is the
        // view for tab i.
        ViewGroup strip = (ViewGroup) ((TabLayout) activity.findViewById(R.id.tabLayout)).getChildAt(0);
        // Only an ACTION_DOWN is sent; a blocked tab is recognised by the toast it raises, not by
        // the page changing.
        strip.getChildAt(i).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        return text(R.string.start_inspection_message).equals(ShadowToast.getTextOfLatestToast());
    }

    private static String dialogMessage() {
        // Idles the main looper first so a dialog posted by a click is showing before its message
        // view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static View row(InspectionActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.inspectionRecyclerView);
        // Exact specs of 1080 by 6000 pixels give the list room for enough rows that positions as
        // far down as 5 get views; findViewByPosition returns null for any row not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Runs the activity a click started and hands its result back. */
    private static <T extends Activity> T pick(InspectionActivity activity, Class<T> type, java.util.function.Consumer<T> choose) {
        // Takes the intent the click recorded and checks it names the expected picker class before
        // building that picker.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent intent = started.intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T picker = Robolectric.buildActivity(type, intent).setup().get();
        choose.accept(picker);
        // The picker may finish only after background work, so its result is read once it is
        // finishing.
        waitFor(picker::isFinishing);
        // A negative request code means the picker was started without a result expected, so
        // nothing is handed back.
        if (started.requestCode >= 0) shadowOf(activity).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return picker;
    }

    private static void tap(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks every row whose item text contains the label, not just the first, passing a
            // fresh view for that row from the adapter.
            if (list.getItemAtPosition(i).toString().contains(label)) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
    }

    @Test
    public void opensAssignedInspectionWithQuestionTabsBlocked() {
        // in1 is an assigned inspection not yet started, so the start button shows and tabs 1 and
        // 2 are blocked.
        InspectionActivity activity = open("in1").get();
        assertEquals("Werkplekinspectie Dorpsstraat", activity.getTitle().toString());
        assertEquals("Rioolvervanging Dorpsstraat", field(activity, R.id.projectNameText));
        assertEquals("2024-001", field(activity, R.id.projectNumberText));
        assertEquals("Gemeente Ede", field(activity, R.id.customerText));
        assertTrue(field(activity, R.id.addressText).contains("Dorpsstraat 12"));
        assertEquals("31 mei 2024", field(activity, R.id.plannedDateText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startButton).getVisibility());
        assertTrue(touchBlocked(activity, 1));
        assertTrue(touchBlocked(activity, 2));
        // The blocked touches left the pager on the general tab.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.inspectionViewPager)).getCurrentItem());
    }

    @Test
    public void fillsGeneralTabWithProjectsEmployeesActivityNoteAndWeather() {
        Realm.getDefaultInstance().executeTransaction(realm -> item("pub1").setDescription(null));
        ActivityController<InspectionActivity> controller = open("pub1");
        InspectionActivity activity = controller.get();
        activity.findViewById(R.id.projectNameText).performClick();
        pick(activity, ProjectPickerActivity.class, picker -> tap(picker.findViewById(R.id.projectList), "Kazerneterrein"));
        assertEquals("2", results("pub1").getProjectId());
        // The fields are checked only after a pause and resume, and then show the picked project's
        // name and customer.
        controller.pause().resume();
        assertEquals("Bouwrijp maken Kazerneterrein", field(activity, R.id.projectNameText));
        assertEquals("Woonstichting De Vallei", field(activity, R.id.customerText));

        // A new project entered while the backend can't be reached is sent by the next sync.
        activity.findViewById(R.id.projectNumberText).performClick();
        // Pointing the client at a local port with nothing listening makes the create request
        // fail, so the project is kept under a local id only.
        ApiClient.setBaseUrl("http://127.0.0.1:9/");
        pick(activity, ProjectPickerActivity.class, picker -> {
            ((EditText) picker.findViewById(R.id.newProjectName)).setText("Kademuur herstel");
            ((EditText) picker.findViewById(R.id.newProjectCustomer)).setText("Havenbedrijf");
            picker.findViewById(R.id.newProjectButton).performClick();
        });
        // The real backend address is restored before the sync that has to deliver the pending
        // project.
        ApiClient.setBaseUrl(backend.baseUrl());
        String localId = results("pub1").getProjectId();
        assertNotEquals("2", localId);
        // After the sync the backend has one posted project and the results point to a new project
        // id instead of the local one.
        Model.INSTANCE.startSync();
        waitFor(() -> !backend.posted("project").isEmpty() && !syncing());
        assertEquals("Kademuur herstel", backend.posted("project").get(0).get("omschrijving").getAsString());
        assertNotEquals(localId, results("pub1").getProjectId());

        activity.findViewById(R.id.employeesText).performClick();
        pick(activity, EmployeePickerActivity.class, picker -> {
            tap(picker.findViewById(R.id.employeeList), "Yilmaz");
            // Pressing back on the employee picker ends it with the ticked employees as its
            // result.
            picker.onBackPressed();
        });
        // Only the tapped employee, id 12, is stored.
        assertEquals(List.of(12), List.copyOf(results("pub1").getEmployees()));
        ((EditText) activity.findViewById(R.id.activityEditText)).setText("Lassen");
        ((EditText) activity.findViewById(R.id.noteEditText)).setText("Nachtwerk");
        // Tapping the rain toggle changes the stored weather to rain.
        activity.findViewById(R.id.rainToggleButton).performClick();
        controller.pause().resume();
        assertEquals("Yilmaz, Ahmed", field(activity, R.id.employeesText));
        assertEquals("Lassen", results("pub1").getActivity());
        assertEquals("Nachtwerk", results("pub1").getOmschrijving());
        assertEquals("rain", results("pub1").getWeatherType());
        assertTrue(results("pub1").isModified());
    }

    @Test
    public void startAsksForProjectWeatherAndEmployeesThenUnblocksQuestions() {
        InspectionActivity activity = open("pub1").get();
        View start = activity.findViewById(R.id.startButton);
        // Start checks project, then weather, then employees; each check that fails shows a dialog
        // and leaves the inspection unstarted.
        start.performClick();
        assertEquals(text(R.string.fill_current_project_message), dialogMessage());
        Realm.getDefaultInstance().executeTransaction(realm -> results("pub1").setProjectId("1"));
        start.performClick();
        assertEquals(text(R.string.fill_current_weather_message), dialogMessage());
        activity.findViewById(R.id.snowToggleButton).performClick();
        start.performClick();
        // The missing-employees dialog only warns: its positive button still starts the
        // inspection, whereas project and weather were supplied before the next click.
        assertEquals(text(R.string.fill_employees_message), dialogMessage());
        assertFalse(results("pub1").isStarted());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results("pub1").isStarted());
        assertEquals(View.GONE, start.getVisibility());
        // Starting hides the button, moves the pager to the questions tab and lifts the block on
        // the last tab.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.inspectionViewPager)).getCurrentItem());
        assertFalse(touchBlocked(activity, 2));
    }

    @Test
    public void answersQuestionsAndNokOpensRemarkWithTextUnsafeAndPhoto() {
        // With no answers passed in, every question begins unanswered.
        started("in1");
        InspectionActivity activity = open("in1").get();
        ((ViewPager) activity.findViewById(R.id.inspectionViewPager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Row positions and item ids line up as the later asserts show: position 1 is c1i1, 2 is
        // c1i2, 4 is c2i1 and 5 is c2i2.
        assertEquals("Helm en veiligheidsschoenen gedragen", ((TextView) row(activity, 1).findViewById(R.id.question)).getText().toString());
        row(activity, 1).findViewById(R.id.buttonOk).performClick();
        row(activity, 4).findViewById(R.id.buttonNA).performClick();
        // OK and N/A answers open no remark; only NOK does.
        assertNull(activity.getRemarkFragment().getRemark());
        row(activity, 2).findViewById(R.id.buttonNok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ok", results("in1").getResults().where().equalTo("id", "c1i1").findFirst().getResult());
        assertEquals("na", results("in1").getResults().where().equalTo("id", "c2i1").findFirst().getResult());
        InspectionItemResult nok = results("in1").getResults().where().equalTo("id", "c1i2").findFirst();
        assertEquals("nok", nok.getResult());
        Remark remark = activity.getRemarkFragment().getRemark();
        // The sheet edits the same Remark that is stored on the nok result.
        assertEquals(nok.getRemark(), remark);

        View sheet = activity.getRemarkFragment().requireView();
        assertEquals("Gehoorbescherming aanwezig", ((TextView) sheet.findViewById(R.id.remarkTitle)).getText().toString());
        ((EditText) sheet.findViewById(R.id.remarkText)).setText("Geen oordoppen op de bouwplaats");
        sheet.findViewById(R.id.unsafeSwith).performClick();
        PhotoPickerView photos = sheet.findViewById(R.id.photoPicker);
        // Invoking the add listener opens a chooser dialog, which is dismissed; a successful
        // camera result with a null intent is then delivered straight to the fragment.
        photos.getOnAddClickListener().invoke(remark);
        ShadowDialog.getLatestDialog().dismiss();
        activity.getRemarkFragment().onActivityResult(PhotoPickerFragment.Companion.getCameraRequestCode(), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Geen oordoppen op de bouwplaats", remark.getText());
        assertTrue(remark.isUnsafe());
        assertEquals(1, remark.getPhotos().size());
        assertTrue(remark.getPhotos().get(0).getFile().endsWith(".jpg"));

        // A second NOK remark opened in turn leaves the first one's unsafe flag as it was
        row(activity, 5).findViewById(R.id.buttonNok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(results("in1").getResults().where().equalTo("id", "c2i2").findFirst().getRemark(), activity.getRemarkFragment().getRemark());
        // The sheet is shared, so its switch now shows the second remark's unsafe state, false,
        // while the first remark keeps true.
        assertFalse(((CompoundButton) sheet.findViewById(R.id.unsafeSwith)).isChecked());
        assertTrue(remark.isUnsafe());
    }

    @Test
    public void finishNeedsAllAnswersAndNokTextThenCompletesAndUploads() throws Exception {
        // With c1i2 empty and c2i2 nok without a remark, finishing fails first on the missing
        // answer and then on the missing nok remark.
        started("in1", "ok", "", "ok", "nok");
        InspectionActivity activity = open("in1").get();
        ((ViewPager) activity.findViewById(R.id.inspectionViewPager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        View finish = activity.findViewById(R.id.finishButton);
        finish.performClick();
        assertEquals(text(R.string.answer_all_questions_message), ShadowToast.getTextOfLatestToast());
        // Index 1 is c1i2 because started added the results in id order.
        Realm.getDefaultInstance().executeTransaction(realm -> results("in1").getResults().get(1).setResult("na"));
        finish.performClick();
        assertEquals(text(R.string.answer_add_remark_to_nok_answer), ShadowToast.getTextOfLatestToast());
        Realm.getDefaultInstance().executeTransaction(realm -> {
            Remark remark = realm.createObject(Remark.class);
            remark.setText("Stempel ontbreekt");
            // Index 3 is c2i2, the nok answer.
            results("in1").getResults().get(3).setRemark(remark);
        });
        // Adding the remark in Realm does not finish the screen by itself.
        assertFalse(activity.isFinishing());

        // The fix the location services would have delivered.
        Location fix = new Location("fused");
        fix.setLatitude(52.04);
        fix.setLongitude(5.66);
        // lastLocation is private, so it is set by reflection; finishing stores its latitude as
        // the GPS location.
        Field lastLocation = InspectionActivity.class.getDeclaredField("lastLocation");
        lastLocation.setAccessible(true);
        lastLocation.set(activity, fix);
        finish.performClick();
        assertTrue(activity.isFinishing());
        assertTrue(results("in1").isComplete());
        assertNotNull(results("in1").getDate());
        assertEquals(52.04, results("in1").getGpsLocation().getLatitude(), 1e-9);

        // Completion also triggers an upload; the test waits until the backend has the results
        // post and sync has stopped.
        waitFor(() -> !backend.posted("inspection/in1/results").isEmpty() && !syncing());
        JsonObject posted = backend.posted("inspection/in1/results").get(0);
        assertTrue(posted.get("complete").getAsBoolean());
        // All four answers are in the posted body.
        assertEquals(4, posted.getAsJsonArray("results").size());
        assertTrue(results("in1").isComplete());
        assertEquals("Stempel ontbreekt", results("in1").getResults().where().equalTo("id", "c2i2").findFirst().getRemark().getText());
    }

    @Test
    public void resumingOrRecreatingTheGeneralTabKeepsOneWatcherPerField() {
        Realm.getDefaultInstance().executeTransaction(realm -> item("pub1").setDescription(null));
        ActivityController<InspectionActivity> controller = open("pub1");
        // Two pause and resume rounds must leave the results unmodified, so restoring fields on
        // resume is not counted as an edit.
        controller.pause().resume().pause().resume();
        assertFalse(results("pub1").isModified());
        // The tab's view is destroyed and made again, the fragment kept (as a pager or back stack does).
        Fragment general = controller.get().getPagerAdapter().getGeneralFragment();
        // Detaching and attaching with commitNow destroys and rebuilds the fragment's view at once
        // while the fragment instance stays.
        controller.get().getSupportFragmentManager().beginTransaction().detach(general).commitNow();
        controller.get().getSupportFragmentManager().beginTransaction().attach(general).commitNow();
        ((EditText) controller.get().findViewById(R.id.activityEditText)).setText("Lassen");
        ((EditText) controller.get().findViewById(R.id.externalEmployeesEditText)).setText("Fa. Smit");
        // Each edit arrives once in Realm, so the watchers are attached to the rebuilt views.
        assertEquals("Lassen", results("pub1").getActivity());
        assertEquals("Fa. Smit", results("pub1").getExternalEmployees());
    }

    /** A row bound with its listener already set, as a recycled row is, to a stored nok answer without a remark (as synced). */
    @Test
    public void bindingStoredNokAnswerMakesNoRemarkAndOpensNothing() {
        started("in1", "ok", "nok");
        Realm.getDefaultInstance().executeTransaction(realm -> results("in1").getResults().get(1).setRemark(null));
        InspectionActivity activity = open("in1").get();
        // The row is built by hand and its open listener is set before the item and result are
        // bound, as on a recycled row.
        InspectionQuestionView row = new InspectionQuestionView(activity, false);
        Remark[] opened = {null};
        row.setOnOpenRemarkListener((item, remark) -> opened[0] = remark);
        row.setInspectionItem(item("in1").getInspection().getCategories().get(0).getItems().get(1));
        row.setInspectionResult(results("in1").getResults().get(1));
        // Binding a stored nok checks the button but must neither create a remark nor call the
        // open listener.
        assertTrue(((CompoundButton) row.findViewById(R.id.buttonNok)).isChecked());
        assertNull(results("in1").getResults().get(1).getRemark());
        assertNull(opened[0]);
    }

    @Test
    public void closedScreenNoLongerRedrawsItsQuestions() {
        started("in1");
        ActivityController<InspectionActivity> controller = open("in1");
        ((ViewPager) controller.get().findViewById(R.id.inspectionViewPager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        int[] redraws = {0};
        // Only onChanged is counted; item-range notifications are not overridden and so are not
        // seen.
        controller.get().getPagerAdapter().getQuestionsFragment().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        // After destroy, a Realm change to the inspection must not reach the adapter.
        controller.pause().stop().destroy();
        Realm.getDefaultInstance().executeTransaction(realm -> item("in1").setTitle("Werkplekinspectie Kerkstraat"));
        assertEquals(0, redraws[0]);
    }

    @Test
    public void leavingStartedSelfAssignableInspectionWarnsAndDeletesResults() {
        started("pub1", "ok");
        ActivityController<InspectionActivity> controller = open("pub1");
        controller.get().onBackPressed();
        android.app.AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.warning_inspection_close_title), shadowOf(warning).getTitle().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        // Confirming the warning deletes the results, leaving the inspection with none.
        assertNull(item("pub1").getInspection().getResults());
    }

    @Test
    public void selfAssignableInspectionNeedsProjectToFinish() {
        // Both questions are answered but no project is set, so finishing stops at the project
        // check.
        started("pub1", "ok", "ok");
        InspectionActivity activity = open("pub1").get();
        ((ViewPager) activity.findViewById(R.id.inspectionViewPager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.finishButton).performClick();
        assertEquals(text(R.string.no_project_filled_in), ShadowToast.getTextOfLatestToast());
        assertFalse(results("pub1").isComplete());
    }

    @Test
    public void completedInspectionOpensReadOnly() {
        started("in1", "ok", "ok", "ok", "na");
        // The results are marked complete directly in Realm without going through finish, so no
        // date is set.
        Realm.getDefaultInstance().executeTransaction(realm -> results("in1").setComplete(true));
        InspectionActivity activity = open("in1").get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.completedOverlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.startButton).getVisibility());
        // A completed inspection has no tab block, but its answer buttons are disabled.
        assertFalse(touchBlocked(activity, 1));
        ((ViewPager) activity.findViewById(R.id.inspectionViewPager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(row(activity, 1).findViewById(R.id.buttonNok).isEnabled());
        ((ViewPager) activity.findViewById(R.id.inspectionViewPager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        TextView finish = activity.findViewById(R.id.finishButton);
        // On a completed inspection the finish button reads as close and only closes the screen,
        // leaving the date null.
        assertEquals(text(R.string.close_inspection), finish.getText().toString());
        finish.performClick();
        assertTrue(activity.isFinishing());
        assertNull(results("in1").getDate());
    }
}
