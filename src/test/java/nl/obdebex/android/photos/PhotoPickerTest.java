/*
 * Drives the PhotoPickerView on TestActivity under Robolectric: the add tile opens a chooser of
 * camera and gallery, results come back through the shadow activity, and photo tiles open full
 * screen or ask to delete on a long press. setUp registers one fake camera app and one fake
 * gallery app and grants the camera permission before building the activity, so the chooser has
 * two rows in a fixed order. tile lays the strip out after idling the main looper, and pick chains
 * tile, chooser click and result delivery; the tests then check the picker's Remark and the files
 * on disk.
 */
package nl.obdebex.android.photos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.Photo;
import nl.obdebex.android.model.objects.Remark;
import nl.obdebex.android.repository.Model;
import nl.obdebex.android.ui.login.LoginActivity;
import nl.obdebex.android.ui.shared.photofullscreen.FullScreenPhotoActivity;
import nl.obdebex.android.ui.shared.photofullscreenslider.FullScreenPhotoSliderActivity;
import nl.obdebex.android.ui.shared.photofullscreenslider.PhotoSliderFragment;
import nl.obdebex.android.ui.shared.photoselection.PhotoPickerView;
import nl.obdebex.android.ui.shared.photoselection.TestActivity;

/** The photo strip of a remark on the test screen: camera, gallery, full screen, delete. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {
    /**
     * Rebuilt in setUp for each test; picker is the view under test, looked up in the activity's
     * layout.
     */
    private TestActivity activity;
    private PhotoPickerView picker;

    @Before
    public void setUp() {
        // FileProvider keeps its roots in a static cache, still pointing at an earlier test's folder.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // One camera app and one gallery app, so the chooser lists the camera first, then the gallery.
        addApp("com.camera", MediaStore.ACTION_IMAGE_CAPTURE, false);
        // Only the gallery filter accepts content URIs, through the content flag of addApp.
        addApp("com.gallery", Intent.ACTION_PICK, true);
        // Granted up front so the camera row starts the capture intent; the denied case revokes it
        // in its own test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Logged out, so the screen starts no sync of its own.
        Model.INSTANCE.getTokenSubject().onNext("");
        // setup takes the activity through create, start and resume, so the picker exists before
        // the lookup.
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        picker = activity.findViewById(R.id.photoPickerView);
    }

    /**
     * Registers a fake activity that resolves the action in the default category; with content set
     * its filter also takes a content data scheme.
     */
    private static void addApp(String pkg, String action, boolean content) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (content) {
            filter.addDataScheme("content");
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Lays the strip out after the adapter's delayed refresh and returns tile i. */
    private View tile(int i) {
        // Idles 500 ms of main looper time, then forces a 1000 by 300 px layout so the layout
        // manager has child views to return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        picker.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 1000, 300);
        // Returns null when position i is not laid out, so clicking the result would throw.
        return picker.getLayoutManager().findViewByPosition(i);
    }

    /** Taps the add tile, picks chooser row i and answers the started intent with data. */
    private Intent pick(int row, int resultCode, Intent data) {
        // Tile 0 is the add tile as long as the remark is not completed.
        tile(0).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Exactly two rows, from the two apps added in setUp: camera at 0, gallery at 1.
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser).clickOnItem(row);
        // Takes the intent the chosen row started; receiveResult then runs the activity's result
        // handling as if that app had answered.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        // Runs work the result handling posted to the main looper before the caller checks the
        // remark.
        shadowOf(Looper.getMainLooper()).idle();
        return started.intent;
    }

    /** Presses a button of the latest androidx dialog; its click is handled on the main looper. */
    private static void press(int button) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Remark remark() {
        return picker.getRemark();
    }

    /**
     * A camera OK result with no data intent; the photo it stores is the last one on the remark.
     */
    private Photo addCameraPhoto() {
        pick(0, Activity.RESULT_OK, null);
        return remark().getPhotos().get(remark().getPhotos().size() - 1);
    }

    @Test
    public void cameraAndGalleryResultsAreStoredOnTheRemark() throws Exception {
        // A camera result needs no data: the photo is the file handed out as EXTRA_OUTPUT.
        Intent camera = pick(0, Activity.RESULT_OK, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI comes from the app's FileProvider, so the capture app gets a content URI
        // for a private file.
        assertEquals("nl.obdebex.android.fileprovider", output.getAuthority());
        assertEquals(1, remark().getPhotos().size());
        File taken = new File(remark().getPhotos().get(0).getFile());
        // The fake camera writes nothing, so an existing file shows the picker created it before
        // starting the capture.
        assertTrue(taken.getName().startsWith("PHOTO_") && taken.exists());

        File picked = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 8 by 8 PNG, so the stored copy can be compared byte for byte.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent gallery = pick(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(2, remark().getPhotos().size());
        File copy = new File(remark().getPhotos().get(1).getFile());
        // The picked file is copied into a new file, not referenced where it lies.
        assertFalse(copy.equals(picked));
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath())));
        // Two photo tiles plus the add tile.
        assertEquals(3, picker.getAdapter().getItemCount());
    }

    @Test
    public void cancelledResultsStoreNothing() {
        // Cancelling either source leaves the remark without photos.
        pick(0, Activity.RESULT_CANCELED, null);
        pick(1, Activity.RESULT_CANCELED, null);
        assertEquals(0, remark().getPhotos().size());
    }

    @Test
    public void photoOpensFullScreenAndIsDeletedThere() {
        // Tile 1 is the first photo, because tile 0 is the add tile.
        Photo photo = addCameraPhoto();
        tile(1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FullScreenPhotoActivity.class.getName(), open.getComponent().getClassName());
        // The photo is passed by its file path, with the deletable flag set.
        assertEquals(photo.getFile(), open.getStringExtra("intent_photoUri"));
        assertTrue(open.getBooleanExtra("intent_deletable", false));

        // The full screen activity is built from the intent the picker started.
        FullScreenPhotoActivity full = Robolectric.buildActivity(FullScreenPhotoActivity.class, open).setup().get();
        full.findViewById(R.id.deleteButton).performClick();
        // Confirms the delete dialog, after which the activity finishes with its result.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(full.isFinishing());
        // Its result code and intent are handed back to the picker by hand; that result is what
        // removes the photo.
        shadowOf(activity).receiveResult(open, shadowOf(full).getResultCode(), shadowOf(full).getResultIntent());
        assertEquals(0, remark().getPhotos().size());
    }

    @Test
    public void fullScreenResultWithoutDeleteKeepsThePhoto() {
        addCameraPhoto();
        tile(1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        // An OK result with an empty intent carries no delete, so the photo stays.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, new Intent());
        assertEquals(1, remark().getPhotos().size());
    }

    @Test
    public void longPressAsksAndDeletesThePhoto() {
        Photo photo = addCameraPhoto();
        File file = new File(photo.getFile());
        // performLongClick returns true, so the long press is consumed by the tile.
        assertTrue(tile(1).performLongClick());
        // Negative dismisses the question and the photo stays.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, remark().getPhotos().size());
        tile(1).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, remark().getPhotos().size());
        // Deleting from the strip also removes the file from disk.
        assertFalse(file.exists());
    }

    @Test
    public void sliderPagesLoadTheirPhotosAgainAfterRotation() {
        // Two photo names; the check below only needs each page to have started a load.
        Intent intent = new Intent(activity, FullScreenPhotoSliderActivity.class)
                .putStringArrayListExtra("intent_photos", new ArrayList<>(Arrays.asList("p1", "p2")));
        ActivityController<FullScreenPhotoSliderActivity> slider = Robolectric.buildActivity(FullScreenPhotoSliderActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate runs a configuration-change cycle, so the pages come back from saved fragment
        // state.
        slider.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        int pages = 0;
        for (Fragment page : slider.get().getSupportFragmentManager().getFragments()) {
            if (page instanceof PhotoSliderFragment) {
                pages++;
                // Glide tags the view it loads a photo into; a page without its photo loads nothing.
                assertNotNull(page.requireView().findViewById(R.id.photoView).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
            }
        }
        // Both pages come back after recreation, each with its load tagged.
        assertEquals(2, pages);
    }

    @Test
    public void completedRemarkHasNoAddTile() {
        addCameraPhoto();
        // Marking the remark completed and refreshing drops the add tile, leaving only the photo.
        picker.setCompleted(true);
        picker.getAdapter().notifyDataSetChanged();
        assertEquals(1, picker.getAdapter().getItemCount());
        // A completed remark does not handle the long press, so no delete question can be asked.
        assertFalse(tile(0).performLongClick());
        // Tile 0 is now the photo and still opens full screen.
        tile(0).performClick();
        assertEquals(FullScreenPhotoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void permanentlyDeniedCameraOffersTheSettings() {
        // The permission is denied and the stored preference flag is set, which together make the
        // denial permanent for the picker.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(LoginActivity.Companion.cameraPermissionPreferenceKey(), true).commit();
        // Drains intents started earlier, so the later null check sees only what the camera row
        // starts.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) { }
        tile(0).performClick();
        // Row 0 is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.photopickerbasefragment_photos_add_photo_no_camera_permission_dialog_title),
                shadowOf(denied).getTitle().toString());
        // No capture intent is started while the permission is missing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The neutral button is the one that leads to the app settings.
        denied.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Skips other intents started before the settings one until the application details action
        // turns up.
        while (settings != null && !Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(activity).getNextStartedActivity();
        }
        // The details screen is opened for this app's own package.
        assertEquals("package:nl.obdebex.android", settings.getDataString());
    }
}
