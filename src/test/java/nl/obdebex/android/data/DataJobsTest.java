/*
 * Tests of Model's login, full sync and 401 handling against the local backend, built on
 * BackendTest's helpers. Login results come back through two Kotlin callbacks, which the tests
 * capture in AtomicReferences and wait on. The sync test downloads first, then marks results, an
 * incident, a project and a photo as modified or new in Realm, and syncs again to check what was
 * posted. NATIVE graphics mode lets pngFile draw and compress a real bitmap.
 */
package nl.obdebex.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.Unit;
import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.Employee;
import nl.obdebex.android.model.objects.Incident;
import nl.obdebex.android.model.objects.IncidentCause;
import nl.obdebex.android.model.objects.IncidentType;
import nl.obdebex.android.model.objects.Photo;
import nl.obdebex.android.model.objects.Project;
import nl.obdebex.android.model.objects.ToDoItem;
import nl.obdebex.android.model.objects.User;
import nl.obdebex.android.model.objects.help.FAQCategory;
import nl.obdebex.android.model.objects.inspection.InspectionResults;
import nl.obdebex.android.model.objects.toolbox.ToolboxResults;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataJobsTest extends BackendTest {
    @Test
    public void loginWithAidStoresAndPublishesTheToken() throws Exception {
        // An effectively final holder the callback can write and await can poll.
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        // Kotlin function types need Unit returned, so each Java lambda returns Unit.INSTANCE.
        MODEL.login(app, "A7K2-9QX4", null, () -> { done.set(true); return Unit.INSTANCE; }, failed -> Unit.INSTANCE);
        await(done::get);
        // The published token carries the prefix lb-u1- and is the same string as the stored one.
        assertTrue(MODEL.getTokenSubject().getValue().startsWith("lb-u1-"));
        assertEquals(MODEL.getTokenSubject().getValue(), prefs().getString("bearer_token", null));
    }

    @Test
    public void loginWithAnUnknownOrDisabledAidTakesTheErrorPaths() throws Exception {
        AtomicReference<Boolean> failed = new AtomicReference<>();
        // AppCompat dialogs need an AppCompat theme, so the bare application context is wrapped
        // with the app theme.
        ContextThemeWrapper context = new ContextThemeWrapper(app, R.style.AppTheme);
        MODEL.login(context, "ZZZZ-0000", null, () -> Unit.INSTANCE, f -> { failed.set(f); return Unit.INSTANCE; });
        await(() -> failed.get() != null);
        // The unknown aid reports its failure with true.
        assertEquals(true, failed.get());

        // The second aid, which the test treats as a disabled account, shows a dialog before
        // reporting anything.
        MODEL.login(context, "D1S4-BLED", null, () -> Unit.INSTANCE, f -> { failed.set(f); return Unit.INSTANCE; });
        await(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.account_disabled), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // failed still holds true from the first login, so this wait ends only when the dialog's
        // button reports false.
        await(() -> !failed.get());
    }

    @Test
    public void fullSyncDownloadsEverythingThenUploadsWhatChanged() throws Exception {
        signIn();
        sync();
        User user = MODEL.getCurrentUser();
        assertEquals("Jan de Vries", user.getFullname());
        // Counts in order: 2 projects, 3 incident types, 3 incident causes, 3 employees, 2 FAQ
        // categories and 1 public to-do item.
        assertEquals(Arrays.asList(2, 3, 3, 3, 2, 1), Arrays.asList(realm().where(Project.class).findAll().size(),
                realm().where(IncidentType.class).findAll().size(), realm().where(IncidentCause.class).findAll().size(),
                realm().where(Employee.class).findAll().size(), realm().where(FAQCategory.class).findAll().size(),
                realm().where(ToDoItem.class).equalTo(ToDoItem.Companion.getPUBLIC(), true).findAll().size()));
        assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(user.getToolboxes().size(), user.getInspections().size(), user.getIncidents().size()));

        File photoFile = pngFile("foto.png");
        // Every change is marked modified (and results complete), so the second sync treats it as
        // something to upload.
        realm().executeTransaction(realm -> {
            InspectionResults results = realm.createObject(InspectionResults.class);
            results.setComplete(true);
            results.setModified(true);
            user.getInspections().get(0).getInspection().setResults(results);
            ToolboxResults toolboxResults = realm.createObject(ToolboxResults.class);
            toolboxResults.setComplete(true);
            toolboxResults.setModified(true);
            // The user has two toolboxes, so this one is picked by its assignment id, as1.
            user.getToolboxes().where().equalTo("assignId", "as1").findFirst().getToolbox().setResults(toolboxResults);
            Incident incident = new Incident();
            incident.setType("1");
            incident.setComplete(true);
            incident.setModified(true);
            // The incident is built unmanaged and copied into Realm before it joins the list.
            user.getIncidents().add(realm.copyToRealm(incident));
            Project project = new Project();
            project.setOmschrijving("Kabeltracé Bennekom");
            project.setOpdrachtgever("Liander");
            // A new project with no external id; after the upload it holds EXT-3.
            realm.copyToRealm(project);
            Photo photo = new Photo();
            photo.setFile(photoFile.getPath());
            // The photo has only a local file path until it is uploaded.
            realm.copyToRealm(photo);
        });
        sync();

        for (String path : new String[]{"inspection/in1/results", "toolboxresults/as1", "incident", "photo"}) {
            // The path also serves as the assertion message, so a failure names the endpoint.
            assertEquals(path, 1, backend.posted(path).size());
        }
        // Two incidents: the downloaded one and the one created above.
        assertEquals(2, user.getIncidents().size());
        assertEquals("EXT-3", realm().where(Project.class).equalTo("opdrachtgever", "Liander").findFirst().getExternalId());
        Photo uploaded = realm().where(Photo.class).findFirst();
        // The stored photo now holds the id that was in the posted body, and its local path is
        // cleared.
        assertEquals(backend.posted("photo").get(0).get("id").getAsString(), uploaded.getPhoto());
        assertNull(uploaded.getFile());
    }

    @Test
    public void anUnauthorizedAnswerLogsTheUserOut() throws Exception {
        // The backend doesn't know this token, so the sync gets 401, which empties the token both
        // in memory and in the preferences.
        signIn("verlopen");
        sync();
        assertEquals("", MODEL.getTokenSubject().getValue());
        assertEquals("", prefs().getString("bearer_token", null));
    }
}
