/*
 * Drives the incident screens under Robolectric against the data the Synced base leaves in Realm:
 * the overview list, the report form with its chooser, the cancel dialog, recreation, and
 * read-only viewing of a stored incident. Helpers read a field's text whether it is a
 * DoubleTextView or a plain TextView. They force a RecyclerView through measure and layout so its
 * view holders exist. They also run the chooser activity by hand and feed its result back into the
 * incident screen. Several tests change the current user's data in a Realm transaction and then
 * build a new activity, because the one already built was laid out from the old data.
 */
package nl.obdebex.android.incident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;
import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.Incident;
import nl.obdebex.android.repository.Model;
import nl.obdebex.android.toolbox.Synced;
import nl.obdebex.android.ui.incident.IncidentActivity;
import nl.obdebex.android.ui.incident.IncidentChooseActivity;
import nl.obdebex.android.ui.incident.IncidentOverviewActivity;
import nl.obdebex.android.ui.views.DoubleTextView;

@RunWith(RobolectricTestRunner.class)
public class IncidentTest extends Synced {
    /**
     * Returns a view's text as a String; DoubleTextView is tested first because its getText is
     * read as is, and anything else is cast to TextView, so an id naming another kind of view
     * throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view instanceof DoubleTextView ? ((DoubleTextView) view).getText() : ((TextView) view).getText().toString();
    }

    /**
     * Robolectric lays nothing out by itself, so the list is measured and laid out at 1000 by 1000
     * pixels; without this the adapter has bound no view holders and
     * findViewHolderForAdapterPosition returns null.
     */
    private static RecyclerView layout(Activity activity, int list) {
        RecyclerView view = activity.findViewById(list);
        view.measure(0, 0);
        view.layout(0, 0, 1000, 1000);
        return view;
    }

    /**
     * A position outside the laid-out area has no holder, so asking for it ends in a
     * NullPointerException rather than a failed assert.
     */
    private static View row(Activity activity, int list, int i) {
        return layout(activity, list).findViewHolderForAdapterPosition(i).itemView;
    }

    @Test
    public void listShowsIncidentsWithStateOrEmptyState() {
        IncidentOverviewActivity list = Robolectric.buildActivity(IncidentOverviewActivity.class).setup().get();
        View row = row(list, R.id.incidentRecyclerView, 0);
        assertEquals("Gevaarlijke situatie", ((TextView) row.findViewById(R.id.incidentTitle)).getText().toString());
        assertEquals("Ontvangen", ((TextView) row.findViewById(R.id.incidentState)).getText().toString());
        // With at least one incident stored, the empty-state text stays hidden.
        assertEquals(View.GONE, list.findViewById(R.id.emptyIncidentsText).getVisibility());
        // The incidents are cleared inside a transaction and a new screen is built, so the empty
        // state is checked from a fresh start rather than as a live update of the old list.
        Realm.getDefaultInstance().executeTransaction(r -> Model.INSTANCE.getCurrentUser().getIncidents().clear());
        list = Robolectric.buildActivity(IncidentOverviewActivity.class).setup().get();
        assertEquals(0, layout(list, R.id.incidentRecyclerView).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyIncidentsText).getVisibility());
    }

    /** Picks the first type or cause in the picker, as the incident screen starts it. */
    private static void pick(IncidentActivity activity, int field) {
        activity.findViewById(field).performClick();
        // The click only records the started intent in the shadow; the chooser is built from that
        // same intent so it gets the same extras, and its first row is then clicked.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        IncidentChooseActivity chooser = Robolectric.buildActivity(IncidentChooseActivity.class, intent).setup().get();
        row(chooser, R.id.incidentOptionView, 0).performClick();
        // receiveResult hands the chooser's result intent to the incident screen the way
        // onActivityResult would, matched to the request the screen started.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
    }

    /**
     * Returns the latest toast after pressing save, which is how the form names the first missing
     * field.
     */
    private static String save(IncidentActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void reportIncidentTellsMissingFieldsThenSyncs() {
        IncidentActivity activity = Robolectric.buildActivity(IncidentActivity.class).setup().get();
        // Each save reports one requirement in turn: type, then description, then cause, then
        // cause comment; filling one field moves the message on to the next.
        assertEquals("Kies eerst het type incident", save(activity));
        pick(activity, R.id.type);
        assertEquals("Bijna-ongeval", text(activity, R.id.type));
        assertEquals("Geef een omschrijving van het incident", save(activity));
        ((TextView) activity.findViewById(R.id.remark)).setText("Bijna geraakt door kraan");
        assertEquals("Kies eerst de oorzaak", save(activity));
        pick(activity, R.id.cause);
        assertEquals("Geef een toelichting op de oorzaak", save(activity));
        ((TextView) activity.findViewById(R.id.causeComment)).setText("Zicht belemmerd");
        ((TextView) activity.findViewById(R.id.victim)).setText("Niemand");
        ((TextView) activity.findViewById(R.id.handledActions)).setText("Afgezet");
        // With every field filled, the screen finishes and the user holds two incidents, one more
        // than the list test finds at the start.
        save(activity);
        assertTrue(activity.isFinishing());
        assertEquals(2, Model.INSTANCE.getCurrentUser().getIncidents().size());
    }

    @Test
    public void cancelNewIncidentDropsTheDraft() {
        ActivityController<IncidentActivity> controller = Robolectric.buildActivity(IncidentActivity.class).setup();
        // The draft already has an id as soon as the screen is set up, which is why cancelling has
        // to remove it.
        long draft = controller.get().getIncident().getId();
        controller.get().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets pending main-looper work queued by the dialog's positive button run before the
        // checks.
        Synced.waitFor(() -> true);
        assertTrue(controller.get().isFinishing());
        // The activity is taken through to destroy so lifecycle-bound cleanup has run before Realm
        // is searched for the draft id.
        controller.pause().stop().destroy();
        assertNull(Realm.getDefaultInstance().where(Incident.class).equalTo(Incident.Companion.getID(), draft).findFirst());
    }

    @Test
    public void rotationKeepsTheDraftWithItsType() {
        ActivityController<IncidentActivity> controller = Robolectric.buildActivity(IncidentActivity.class).setup();
        pick(controller.get(), R.id.type);
        long draft = controller.get().getIncident().getId();
        // recreate destroys the activity and builds a new instance from saved state, as a
        // configuration change does; the new instance must load the same draft and still show the
        // picked type.
        controller.recreate();
        assertEquals(draft, (long) controller.get().getIncident().getId());
        assertEquals("Bijna-ongeval", text(controller.get(), R.id.type));
    }

    @Test
    public void openIncidentReadOnlyWithAddressOrFallback() {
        IncidentOverviewActivity list = Robolectric.buildActivity(IncidentOverviewActivity.class).setup().get();
        row(list, R.id.incidentRecyclerView, 0).performClick();
        // The row click starts the incident screen with an intent for that incident; the same
        // intent is reused for both builds below.
        Intent intent = shadowOf(list).getNextStartedActivity();
        IncidentActivity activity = Robolectric.buildActivity(IncidentActivity.class, intent).setup().get();
        assertEquals("Plaat over de sleuf lag los.", text(activity, R.id.remark));
        assertEquals("Losliggende plaat", text(activity, R.id.causeComment));
        assertEquals("Plaat vastgezet", text(activity, R.id.handledActions));
        assertEquals("Gevaarlijke situatie", text(activity, R.id.type));
        assertEquals("Materiaal of gereedschap", text(activity, R.id.cause));
        assertEquals("Dorpsstraat 12, Ede", text(activity, R.id.addressText));
        // A null KeyListener means the remark can't be typed into, so a stored incident opens
        // read-only.
        assertNull(((TextView) activity.findViewById(R.id.remark)).getKeyListener());
        // Blanking the current incident's address and reopening with the same intent checks that
        // "-" is shown when no address is stored.
        Realm.getDefaultInstance().executeTransaction(r -> Model.INSTANCE.getCurrentIncident().setAddress(""));
        activity = Robolectric.buildActivity(IncidentActivity.class, intent).setup().get();
        assertEquals("-", text(activity, R.id.addressText));
    }
}
