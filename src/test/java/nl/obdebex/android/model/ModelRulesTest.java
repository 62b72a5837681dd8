/*
 * Checks model rules the screens rely on: the video start time taken from a url, the incident
 * state string, the five-line address and creating inspection results on demand. The first three
 * tests use unmanaged objects only; the last opens the default Realm because initResults must
 * produce a managed object stored on the inspection.
 */
package nl.obdebex.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.realm.Realm;
import nl.obdebex.android.model.objects.Incident;
import nl.obdebex.android.model.objects.Location;
import nl.obdebex.android.model.objects.Photo;
import nl.obdebex.android.model.objects.VideoBlock;
import nl.obdebex.android.model.objects.inspection.Inspection;
import nl.obdebex.android.model.objects.inspection.InspectionResults;
import org.junit.Test;

/** The rules the screens take from the models. */
public class ModelRulesTest {
    /**
     * Sets only the url on a fresh VideoBlock, so the start time depends on the url alone.
     */
    private static int startTime(String url) {
        VideoBlock video = new VideoBlock();
        video.setUrl(url);
        return video.startTime();
    }

    @Test
    public void videoStartsAtTheSecondsAfterTOrAtZero() {
        // A t parameter gives its seconds, with or without a trailing s; no t parameter, or no url
        // at all, gives 0.
        assertEquals(95, startTime("https://youtu.be/abc?t=95"));
        assertEquals(30, startTime("https://www.youtube.com/watch?v=abc&t=30s"));
        assertEquals(0, startTime("https://youtu.be/abc"));
        assertEquals(0, startTime(null));
    }

    @Test
    public void incidentStateIsReceivedModifiedOrFailedOnAnInvalidPhoto() {
        Incident incident = new Incident();
        incident.setComplete(true);
        // The complete flag alone gives received; setting modified next takes precedence over it.
        assertEquals("state_received", incident.getState());
        incident.setModified(true);
        assertEquals("state_modified", incident.getState());

        Photo invalid = new Photo();
        invalid.setInvalid(true);
        incident.getRemark().getPhotos().add(new Photo());
        incident.getRemark().getPhotos().add(invalid);
        // One invalid photo among valid ones overrides both flags, and still does once both flags
        // are cleared.
        assertEquals("state_failed", incident.getState());
        incident.setModified(false);
        incident.setComplete(false);
        assertEquals("state_failed", incident.getState());

        incident.setRemark(null);
        assertEquals("state_modified", incident.getState());
    }

    @Test
    public void fullLocationIsFiveLinesWithEmptyOnesForMissingParts() {
        Location location = new Location();
        // Missing parts give empty lines: five empty parts leave four newlines between them.
        assertEquals("\n\n\n\n", location.getFullLocation());
        location.setName("Dorpsstraat");
        location.setStreet("Dorpsstraat 12");
        location.setZipCode("6711 AB");
        location.setCity("Ede");
        location.setCountry("Nederland");
        // Lines run name, street, zip code, city, country, one part per line.
        assertEquals("Dorpsstraat\nDorpsstraat 12\n6711 AB\nEde\nNederland", location.getFullLocation());
    }

    @Test
    public void initResultsCreatesManagedResultsOnlyWhenThereAreNone() {
        Realm.init(null);
        Realm realm = Realm.getDefaultInstance();
        // The results are cleared in the transaction, so initResults starts with none.
        realm.executeTransaction(r -> r.createObject(Inspection.class).setResults(null));
        Inspection inspection = realm.where(Inspection.class).findFirst();

        // Called outside any transaction, so initResults has to run its own write to store the new
        // object.
        inspection.initResults();
        InspectionResults created = inspection.getResults();
        assertTrue(created.isManaged());
        // A fresh query returns the same results, so they were stored on the inspection and not
        // only set on this reference.
        assertSame(created, realm.where(Inspection.class).findFirst().getResults());

        // A second call keeps the existing results instead of replacing them.
        inspection.initResults();
        assertSame(created, inspection.getResults());
    }
}
