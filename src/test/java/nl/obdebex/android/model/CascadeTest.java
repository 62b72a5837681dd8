/*
 * Exercises the cascade delete helpers, link-path queries and Gson serialization against the
 * default Realm opened in setUp. Each Realm test builds an object graph in one transaction,
 * reloads the managed root with a query, runs the operation under test in a second transaction,
 * then checks per-type counts and the photo files on disk. The TemporaryFolder rule supplies real
 * files, so deleting a Photo can be shown to remove its file as well. The photo and count helpers
 * are shared by all tests.
 */
package nl.obdebex.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import nl.obdebex.android.cascade.GsonProvider;
import nl.obdebex.android.cascade.RealmCascadeKt;
import nl.obdebex.android.model.objects.*;
import nl.obdebex.android.model.objects.inspection.*;
import nl.obdebex.android.model.objects.toolbox.*;
import nl.obdebex.android.util.ExtensionsKt;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Cascade deletes, link-path queries and the JSON the app sends, on the in-memory Realm. */
public class CascadeTest {
    /**
     * Matches the shape asserted on the serialized date: seconds precision and a four-digit zone
     * offset, no milliseconds.
     */
    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Gives each test its own directory of real files, removed after the test, so the file
     * existence checks start clean.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Reopened before each test; count and every reload query go through this instance.
     */
    private Realm realm;

    @Before
    public void setUp() {
        Realm.init(null);
        // Objects created through this instance are the managed graphs the cascade helpers then
        // delete.
        realm = Realm.getDefaultInstance();
    }

    /**
     * Builds an unmanaged Photo tied to a real file; the photo id may be null, and the tests use
     * both a null and a set id to show files go either way.
     */
    private static Photo photo(File file, String id) {
        Photo photo = new Photo();
        photo.setFile(file.getPath());
        photo.setPhoto(id);
        return photo;
    }

    /**
     * Counts every object of the type in the whole Realm, not just the test's graph, so a zero
     * shows orphans were deleted and not only unlinked from lists.
     */
    private int count(Class<? extends io.realm.RealmModel> type) {
        return realm.where(type).findAll().size();
    }

    /**
     * Builds User, Incident, Remark and Photo, deletes the incident with cascade, and checks that
     * the user survives while everything below it, file included, is gone.
     */
    @Test
    public void deletingAnIncidentDeletesItsRemarkAndPhotoFilesAndLeavesTheUsersList() throws Exception {
        // A real file on disk, so the test can show the delete removes it.
        File image = folder.newFile("incident.jpg");
        realm.executeTransaction(r -> {
            Incident incident = new Incident();
            // Relies on a new Incident already carrying a Remark to add the photo to.
            incident.getRemark().getPhotos().add(photo(image, null));
            // Adding the unmanaged incident to a managed user's list copies the whole graph into
            // Realm.
            r.createObject(User.class).getIncidents().add(incident);
        });
        // References are taken before the delete, so isValid afterwards shows each object was
        // deleted, not merely unlinked.
        User user = realm.where(User.class).findFirst();
        Incident incident = user.getIncidents().get(0);
        Photo photo = incident.getRemark().getPhotos().get(0);

        // Cascade delete writes, so like any Realm write it runs inside a transaction.
        realm.executeTransaction(r -> RealmCascadeKt.deleteFromRealmCascade(incident));

        // The user stays valid; only its list entry disappears.
        assertTrue(user.getIncidents().isEmpty());
        // One check covers three results: incident and photo invalidated and the image removed
        // from disk.
        assertFalse(incident.isValid() || photo.isValid() || image.exists());
        // No reference to the Remark is held, so only the counts can prove it went with the
        // incident.
        assertEquals(0, count(Remark.class) + count(Photo.class));
    }

    /**
     * Builds one toolbox item and one inspection item, each held in two of the user's lists,
     * cascades from getToDoItems and expects every type of both trees to reach zero.
     */
    @Test
    public void deletingTheUsersToDoItemsDeletesTheirToolboxAndInspectionTreesFromEveryList() {
        realm.executeTransaction(r -> {
            User user = r.createObject(User.class);
            Toolbox toolbox = new Toolbox();
            // Created managed, unlike the rest, so the graph mixes an existing managed block with
            // unmanaged objects that copyToRealm links in.
            ContentBlock block = r.createObject(ContentBlock.class);
            ToolboxQuestion question = new ToolboxQuestion();
            question.getBlocks().add(block);
            question.getPossibleAnswers().add(new PossibleAnswer());
            toolbox.getQuestions().add(question);
            // Relies on a new Toolbox already having a results object.
            toolbox.getResults().getAnswers().add(new ToolboxGivenAnswer());
            ToDoItem toolboxItem = new ToDoItem();
            toolboxItem.setToolbox(toolbox);
            // copyToRealm returns the managed copy; that same managed item is then added to two
            // lists, so the delete must cope with one object reached from two lists.
            toolboxItem = r.copyToRealm(toolboxItem);
            user.getToolboxes().add(toolboxItem);
            user.getToDoItems().add(toolboxItem);

            Inspection inspection = new Inspection();
            Location location = new Location();
            location.setGps(new GpsLocation());
            inspection.setLocation(location);
            InspectionCategory category = new InspectionCategory();
            category.getItems().add(new InspectionItem());
            inspection.getCategories().add(category);
            inspection.getResults().getResults().add(new InspectionItemResult());
            ToDoItem inspectionItem = new ToDoItem();
            inspectionItem.setInspection(inspection);
            // Same pattern as the toolbox item: the managed copy goes into both the inspections
            // and the to-do list.
            inspectionItem = r.copyToRealm(inspectionItem);
            user.getInspections().add(inspectionItem);
            user.getToDoItems().add(inspectionItem);
        });
        User user = realm.where(User.class).findFirst();

        // Deletes every item of the very list it walks, which must also clear them from the
        // toolboxes and inspections lists.
        realm.executeTransaction(r -> RealmCascadeKt.deleteAllFromRealmCascade(user.getToDoItems()));

        // All three lists empty shows the deleted items left every list that held them.
        assertTrue(user.getToDoItems().isEmpty() && user.getToolboxes().isEmpty() && user.getInspections().isEmpty());
        // Every type of both trees, plus Remark, must count zero; the simple name labels the
        // failing assertion.
        for (Class<? extends io.realm.RealmModel> type : Arrays.asList(ToDoItem.class, Toolbox.class, ContentBlock.class,
                ToolboxQuestion.class, PossibleAnswer.class, ToolboxResults.class, ToolboxGivenAnswer.class, Inspection.class,
                Location.class, GpsLocation.class, InspectionCategory.class, InspectionItem.class, InspectionResults.class,
                InspectionItemResult.class, Remark.class)) {
            assertEquals(type.getSimpleName(), 0, count(type));
        }
    }

    /**
     * Deletes a Remark on its own and checks its photos and both files go while the owning result
     * survives with a null remark.
     */
    @Test
    public void deletingARemarkDeletesItsPhotosAndFilesAndUnlinksItFromItsResult() throws Exception {
        File first = folder.newFile("a.jpg");
        File second = folder.newFile("b.jpg");
        realm.executeTransaction(r -> {
            // A new InspectionItemResult is expected to come with its own Remark, which is managed
            // from the start and filled with two photos.
            Remark remark = r.createObject(InspectionItemResult.class).getRemark();
            remark.getPhotos().add(photo(first, null));
            // One photo without an id and one with, to show both files are removed.
            remark.getPhotos().add(photo(second, "ph2"));
        });
        InspectionItemResult result = realm.where(InspectionItemResult.class).findFirst();
        Remark remark = result.getRemark();
        // getInspectionItemResult is a backlink; checking it first proves the link that the delete
        // must clear exists.
        assertEquals(result, remark.getInspectionItemResult().get(0));

        realm.executeTransaction(r -> RealmCascadeKt.deleteFromRealmCascade(remark));

        // The result object stays valid; only its remark field becomes null.
        assertNull(result.getRemark());
        assertEquals(0, count(Photo.class));
        assertFalse(first.exists() || second.exists());
    }

    /**
     * Unmanaged item whose date in ms drives the sort and whose complete flag decides the filter.
     */
    private static ToDoItem toolboxItem(String id, long date, boolean complete) {
        ToDoItem item = new ToDoItem();
        item.setId(id);
        item.setDate(new Date(date));
        item.setToolbox(new Toolbox());
        item.getToolbox().getResults().setComplete(complete);
        return item;
    }

    /**
     * Filters one user's toolboxes through a link path, sorts by date and checks that the same
     * RealmResults updates after a later write.
     */
    @Test
    public void finishedToolboxesOfTheUserFollowTheResultsLinkSortByDateAndStayLive() {
        realm.executeTransaction(r -> {
            User user = r.createObject(User.class);
            user.getToolboxes().add(toolboxItem("late", 3000, true));
            user.getToolboxes().add(toolboxItem("open", 2000, false));
            user.getToolboxes().add(toolboxItem("early", 1000, true));
            // A finished toolbox of a second user, left out because the query starts from the
            // first user's list.
            r.createObject(User.class).getToolboxes().add(toolboxItem("other", 500, true));
        });
        User user = realm.where(User.class).findFirst();
        String complete = String.format("%s.%s.%s", ToDoItem.Companion.getTOOLBOX(), Toolbox.Companion.getRESULTS(),
                ToolboxResults.Companion.getISCOMPLETE());
        // Dates 3000 and 1000 are complete and 2000 is not, so ascending order gives early then
        // late.
        RealmResults<ToDoItem> finished = user.getToolboxes().where().equalTo(complete, true).findAll()
                .sort(ToDoItem.Companion.getDATE(), Sort.ASCENDING);
        assertEquals(Arrays.asList("early", "late"), ids(finished));

        // Index 1 is the item added second, open; completing it must make it appear in the
        // existing results, between early and late by date, without running a new query.
        realm.executeTransaction(r -> user.getToolboxes().get(1).getToolbox().getResults().setComplete(true));

        assertEquals(Arrays.asList("early", "open", "late"), ids(finished));
    }

    /**
     * Collects ids in result order, so one assertion checks both membership and sort order.
     */
    private static List<String> ids(RealmResults<ToDoItem> items) {
        List<String> ids = new ArrayList<>();
        items.forEach(item -> ids.add(item.getId()));
        return ids;
    }

    /**
     * Serializes InspectionResults with the app's Gson and checks the date format, excluded fields
     * and backlinks, then parses an incident from server-style JSON.
     */
    @Test
    public void gsonSendsAnUnmanagedCopyWithoutExcludedFieldsOrBacklinksAndReadsTheServerDates() throws Exception {
        File image = folder.newFile("remark.jpg");
        realm.executeTransaction(r -> {
            InspectionResults results = new InspectionResults();
            // Epoch zero, so the parsed date below must come back as 0 ms whatever zone offset is
            // written.
            results.setDate(new Date(0));
            results.setComplete(true);
            // Set to true, so its absence in the JSON shows the field is excluded rather than just
            // false.
            results.setModified(true);
            results.getRemarks().getPhotos().add(photo(image, "ph1"));
            InspectionItemResult itemResult = new InspectionItemResult();
            itemResult.setId("c1i1");
            results.getResults().add(itemResult);
            Inspection inspection = new Inspection();
            inspection.setResults(results);
            r.createObject(ToDoItem.class).setInspection(inspection);
        });
        InspectionResults managed = realm.where(ToDoItem.class).findFirst().getInspection().getResults();
        // The photo's backlink to its remark is filled while managed; the JSON must still leave it
        // out.
        assertEquals(1, managed.getRemarks().getPhotos().get(0).getRemark().size());

        // Serialization runs on the result of unmanagedObject, not on the managed object itself.
        JsonObject json = JsonParser.parseString(GsonProvider.getGsonBuilder().create()
                .toJson(ExtensionsKt.unmanagedObject(managed))).getAsJsonObject();

        String date = json.get("date").getAsString();
        // The date itself is the failure message, so a wrong shape shows what was written.
        assertTrue(date, date.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}"));
        // Parsing with the same pattern must give back 0 ms, so the offset written matches the
        // time written.
        assertEquals(0, new SimpleDateFormat(PATTERN).parse(date).getTime());
        assertTrue(json.get("complete").getAsBoolean());
        // Neither the modified flag nor a link back to the inspection is written.
        assertFalse(json.has("isModified") || json.has("inspection"));
        JsonObject photo = json.getAsJsonObject("remarks").getAsJsonArray("photos").get(0).getAsJsonObject();
        assertEquals("ph1", photo.get("photo").getAsString());
        // The local file path, the invalid flag and the backlink to the remark stay out; the photo
        // id is sent.
        assertFalse(photo.has("file") || photo.has("isInvalid") || photo.has("remark"));
        JsonObject itemResult = json.getAsJsonArray("results").get(0).getAsJsonObject();
        assertEquals("c1i1", itemResult.get("id").getAsString());
        // The backlinks from the item result and from the remarks are left out as well.
        assertFalse(itemResult.has("inspectionResults") || json.getAsJsonObject("remarks").has("inspectionResult"));

        // Reads a date with a +0200 offset and a snake_case key, as the server sends them.
        Incident incident = GsonProvider.getGsonBuilder().create()
                .fromJson("{\"date\":\"2024-04-28T10:15:00+0200\",\"cause_comment\":\"los\"}", Incident.class);
        // 10:15 at +0200 is 08:15 at +0000, so the parsed instant equals the UTC form.
        assertEquals(new SimpleDateFormat(PATTERN).parse("2024-04-28T08:15:00+0000"), incident.getDate());
        // The snake_case key ends up in the causeComment property.
        assertEquals("los", incident.getCauseComment());
    }
}
