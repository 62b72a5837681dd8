package nl.obdebex.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.reactivex.observers.TestObserver;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.UUID;
import nl.obdebex.android.cascade.GsonProvider;
import nl.obdebex.android.model.objects.Incident;
import nl.obdebex.android.model.objects.Photo;
import nl.obdebex.android.model.objects.Project;
import nl.obdebex.android.model.objects.Remark;
import nl.obdebex.android.model.objects.ToDoItem;
import nl.obdebex.android.model.objects.User;
import nl.obdebex.android.model.objects.inspection.Inspection;
import nl.obdebex.android.model.objects.inspection.InspectionResults;
import nl.obdebex.android.model.objects.toolbox.ToolboxResults;
import nl.obdebex.android.network.ApiClient;
import nl.obdebex.android.network.ObdeBexApi;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.ResponseBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** The rules of the uploads, run as the upload-only sync (Model.syncIfIdle). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncRulesTest extends BackendTest {
    /**
     * Creates managed results, so it must be called inside a Realm transaction.
     */
    private static InspectionResults results(io.realm.Realm realm, boolean complete, boolean modified) {
        InspectionResults results = realm.createObject(InspectionResults.class);
        results.setComplete(complete);
        results.setModified(modified);
        return results;
    }

    /**
     * The item is unmanaged; callers store it with copyToRealm.
     */
    private static ToDoItem item(String id, boolean selfAssignable, InspectionResults results) {
        ToDoItem item = new ToDoItem();
        item.setId(id);
        item.setSelfAssignable(selfAssignable);
        item.setInspection(new Inspection());
        item.getInspection().setResults(results);
        return item;
    }

    @Test
    public void onlyModifiedAndCompleteItemsAreSentAnIncompleteInspectionTakesItsProject() throws Exception {
        signIn();
        sync();
        User user = MODEL.getCurrentUser();
        Inspection inspection = user.getInspections().get(0).getInspection();
        // Each change lacks something an upload needs. The inspection results are modified but
        // incomplete, the toolbox results are complete but never marked modified, the incident is
        // modified but incomplete, and the project has only a description.
        realm().executeTransaction(realm -> {
            inspection.setResults(results(realm, false, true));
            inspection.getResults().setProjectId("2");
            ToolboxResults toolboxResults = realm.createObject(ToolboxResults.class);
            toolboxResults.setComplete(true);
            user.getToolboxes().get(0).getToolbox().setResults(toolboxResults);
            Incident incident = user.getIncidents().get(0);
            incident.setModified(true);
            incident.setComplete(false);
            Project project = new Project();
            project.setOmschrijving("Zonder opdrachtgever");
            realm.copyToRealm(project);
        });
        // syncIfIdle only uploads, so anything posted during this call comes from local changes.
        sync(MODEL::syncIfIdle);
        for (String path : new String[]{"inspection/in1/results", "toolboxresults/as1", "toolbox/tb2/results", "incident", "project"}) {
            assertTrue(path, backend.posted(path).isEmpty());
        }
        // The incomplete inspection still takes its name from project id "2" in the synced data.
        assertEquals("Bouwrijp maken Kazerneterrein", inspection.getProjectName());
    }

    @Test
    public void aFailedUploadLeavesOwnResultsPendingAndReopensPublicOnes() throws Exception {
        signIn();
        sync();
        // One-element arrays let the transaction lambda hand the managed objects back out.
        InspectionResults[] own = new InspectionResults[1];
        InspectionResults[] shared = new InspectionResults[1];
        realm().executeTransaction(realm -> {
            own[0] = results(realm, true, true);
            // The own item hangs under the current user's inspections. The shared one is
            // self-assignable and only stored in Realm.
            MODEL.getCurrentUser().getInspections().add(realm.copyToRealm(item("in9", false, own[0])));
            shared[0] = results(realm, true, true);
            shared[0].setDate(new Date());
            realm.copyToRealm(item("pub9", true, shared[0]));
        });
        sync(MODEL::syncIfIdle);
        // The user's own results stay modified and complete, so a later sync tries them again.
        assertTrue(own[0].getModified() && own[0].getComplete());
        assertTrue(shared[0].getModified());
        // Public results are reopened instead: no longer complete and without a date, while still
        // marked modified.
        assertFalse(shared[0].getComplete());
        assertNull(shared[0].getDate());
    }

    @Test
    public void anInvalidPhotoIsFlaggedReopensItsResultsAndHoldsBackThePhotos() throws Exception {
        signIn();
        // Records every value the upload subject emits from here on.
        TestObserver<Boolean> told = MODEL.getUploadSubject().test();
        File broken = new File(app.getCacheDir(), "kapot.jpg");
        // The file exists but holds text, not image data.
        Files.writeString(broken.toPath(), "geen foto");
        File good = pngFile("goed.png");
        Photo[] bad = new Photo[1];
        InspectionResults[] results = new InspectionResults[1];
        realm().executeTransaction(realm -> {
            Photo photo = new Photo();
            photo.setFile(broken.getPath());
            bad[0] = realm.copyToRealm(photo);
            // These results are complete but not marked modified; the invalid photo still reopens
            // them.
            results[0] = results(realm, true, false);
            results[0].setRemarks(realm.createObject(Remark.class));
            results[0].getRemarks().getPhotos().add(bad[0]);
            Photo second = new Photo();
            second.setFile(good.getPath());
            realm.copyToRealm(second);
        });
        sync(MODEL::syncIfIdle);
        assertTrue(bad[0].isInvalid());
        assertFalse(results[0].getComplete());
        // On a second sync the good photo is held back too, so no photo reaches the backend.
        sync(MODEL::syncIfIdle);
        assertTrue(backend.posted("photo").isEmpty());
        // The subject emits one true per sync run.
        told.assertValues(true, true);
    }

    /** A project made on the device, as the project picker leaves it while the server can't be reached. */
    private Project localProject() {
        // A random UUID stands in for the id a project made on the device gets; the server assigns
        // its own later.
        Project project = new Project();
        project.setId(UUID.randomUUID().toString());
        project.setOmschrijving("Kademuur herstel");
        project.setOpdrachtgever("Havenbedrijf");
        Project[] stored = new Project[1];
        realm().executeTransaction(realm -> stored[0] = realm.copyToRealm(project));
        return stored[0];
    }

    /** The app's API with "POST api/project" answered by the given fault instead of the backend. */
    private void answerProjectPost(Interceptor fault) throws ReflectiveOperationException {
        // This reads ApiClient's private static OkHttp client and rebuilds it with one
        // interceptor. Only POSTs ending in /api/project get the fault; every other request goes
        // through unchanged.
        Field field = ApiClient.class.getDeclaredField("client");
        field.setAccessible(true);
        OkHttpClient client = ((OkHttpClient) field.get(null)).newBuilder().addInterceptor(chain ->
                chain.request().method().equals("POST") && chain.request().url().encodedPath().endsWith("/api/project")
                        ? fault.intercept(chain) : chain.proceed(chain.request())).build();
        // The base URL ends in "api/", so the relative path "project" resolves to /api/project,
        // the path the interceptor matches.
        ApiClient.api = new Retrofit.Builder().baseUrl(backend.baseUrl() + "api/").client(client)
                .addConverterFactory(GsonConverterFactory.create(GsonProvider.getGsonBuilder().create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build().create(ObdeBexApi.class);
    }

    @Test
    public void aConnectionDroppedWhileAProjectIsPostedFailsOnlyThatStep() throws Exception {
        signIn();
        localProject();
        answerProjectPost(chain -> {
            // An IOException from the interceptor looks to the caller like a connection that
            // dropped mid-request.
            throw new IOException("unexpected end of stream");
        });
        sync();
        // This points the app at the plain backend again, so the second sync runs without the
        // fault.
        ApiClient.setBaseUrl(backend.baseUrl());
        sync();
        // The project was kept after the failed post and goes up on the next sync.
        assertEquals("Havenbedrijf", backend.posted("project").get(0).get("opdrachtgever").getAsString());
    }

    @Test
    public void aProjectWhosePostTheServerRefusesStaysOnTheDevice() throws Exception {
        signIn();
        Project project = localProject();
        answerProjectPost(chain -> new okhttp3.Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                .code(503).message("Service Unavailable").body(ResponseBody.create(null, "")).build());
        sync();
        assertTrue(project.isValid());
        // No external id means the project was never matched to a server record.
        assertNull(project.getExternalId());
    }
}
