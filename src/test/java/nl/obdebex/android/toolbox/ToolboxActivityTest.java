/*
 * Tests the toolbox screen under Robolectric against the toolbox data and backend that Synced
 * provides. Each test opens toolbox "tb1" for assignment "as1", then checks either the rendered
 * blocks or the screen each tap starts. Several tests first change the toolbox in a Realm
 * transaction and then open the screen. This order matters, because the screen reads the toolbox
 * when it is created.
 */
package nl.obdebex.android.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;

import io.realm.Realm;
import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.ToDoItem;
import nl.obdebex.android.repository.Model;
import nl.obdebex.android.ui.shared.photofullscreen.FullScreenPhotoActivity;
import nl.obdebex.android.ui.shared.photofullscreenslider.FullScreenPhotoSliderActivity;
import nl.obdebex.android.ui.shared.videofullscreen.FullScreenVideoActivity;
import nl.obdebex.android.ui.toolbox.ToolboxActivity;

@RunWith(RobolectricTestRunner.class)
public class ToolboxActivityTest extends Synced {
    /**
     * Finds a toolbox item by id among the current user's toolboxes. It is package-visible and
     * static so that ZelftestActivityTest can reach the same Realm data. Realm's findFirst gives
     * null when no id matches.
     */
    static ToDoItem item(String id) {
        return Model.INSTANCE.getCurrentUser().getToolboxes().where().equalTo(ToDoItem.Companion.getID(), id).findFirst();
    }

    private ToolboxActivity open() {
        // The screen reads these two extras to choose the toolbox and the assignment whose results
        // it shows.
        Intent intent = new Intent().putExtra("toolboxId", "tb1").putExtra("assignId", "as1");
        // setup() runs create, start and resume, so the block views exist before any assertion.
        return Robolectric.buildActivity(ToolboxActivity.class, intent).setup().get();
    }

    /** Body view of content block i. */
    private static View block(ToolboxActivity activity, int i) {
        // Each child of blocksContainer wraps one block, and the block's own body is the first
        // child of its BLOCK_CONTENTS group.
        View block = ((ViewGroup) activity.findViewById(R.id.blocksContainer)).getChildAt(i);
        return ((ViewGroup) block.findViewById(R.id.BLOCK_CONTENTS)).getChildAt(0);
    }

    @Test
    public void showsToolboxWithEveryBlockKind() {
        ToolboxActivity activity = open();
        assertEquals("Veilig werken langs de weg", activity.getTitle());
        assertEquals("KAM-afdeling", ((TextView) activity.findViewById(R.id.author)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.date)).getText().toString().contains("geleden"));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.certifiedIcons)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cumelaLogo).getVisibility());
        // The five blocks appear in this order: text, list, photos, video (a WebView) and meeting.
        // The block(activity, n) calls below rely on that order.
        assertEquals(5, ((ViewGroup) activity.findViewById(R.id.blocksContainer)).getChildCount());
        assertTrue(((TextView) block(activity, 0)).getText().toString().contains("goede afzetting"));
        View list = block(activity, 1);
        assertEquals(3, ((ViewGroup) list).getChildCount());
        assertEquals("✔", ((TextView) list.findViewById(R.id.ITEM_BULLET)).getText().toString());
        // The photo block's body is a group whose first child is the RecyclerView.
        RecyclerView photos = (RecyclerView) ((ViewGroup) block(activity, 2)).getChildAt(0);
        assertEquals(2, photos.getAdapter().getItemCount());
        assertTrue(block(activity, 3) instanceof WebView);
        View meeting = block(activity, 4);
        assertEquals("Bouwkeet Dorpsstraat", ((TextView) meeting.findViewById(R.id.MEETING_LOCATION)).getText().toString());
        // The visibility is recorded before the click, so the test only asserts that the button
        // toggles the details, whichever state they start in.
        int details = meeting.findViewById(R.id.MEETING_DETAILS_CONTAINER).getVisibility();
        meeting.findViewById(R.id.SHOW_BUTTON).performClick();
        assertTrue(details != meeting.findViewById(R.id.MEETING_DETAILS_CONTAINER).getVisibility());
        assertEquals(activity.getString(R.string.start_test), ((Button) activity.findViewById(R.id.startTestButton)).getText().toString());
    }

    @Test
    public void testButtonSaysViewOrNotYetAvailable() {
        // With the results marked complete, the button offers to view the finished self-test
        // instead of starting it.
        Realm.getDefaultInstance().executeTransaction(r -> item("tb1").getToolbox().getResults().setComplete(true));
        Button button = open().findViewById(R.id.startTestButton);
        assertEquals("Bekijk zelftest", button.getText().toString());
        assertTrue(button.isEnabled());
        Realm.getDefaultInstance().executeTransaction(r -> {
            // The results stay complete from the first transaction. Moving each meeting date one
            // day ahead (86400000 ms) still makes the test unavailable and disables the button.
            for (var block : item("tb1").getToolbox().getBlocks())
                if (block.getMeetingBlock() != null) block.getMeetingBlock().setMeetingDate(new Date(System.currentTimeMillis() + 86400000L));
        });
        button = open().findViewById(R.id.startTestButton);
        assertEquals("Zelftest nog niet beschikbaar", button.getText().toString());
        assertFalse(button.isEnabled());
    }

    @Test
    public void offlineToastWhenBackendIsDown() {
        // With the backend stopped, opening the screen fails to sync. The toast arrives later, so
        // the test waits for it rather than checking at once.
        backend.stop();
        open();
        Synced.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(Synced.text(R.string.toolbox_offline_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photosOpenFullScreenOrSliderAndVideoOpensVideoScreen() {
        ToolboxActivity activity = open();
        RecyclerView photos = (RecyclerView) ((ViewGroup) block(activity, 2)).getChildAt(0);
        // Tapping the second of two photos opens the slider at index 1 with the whole list of
        // photos.
        photos.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.photoView).performClick();
        Intent slider = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenPhotoSliderActivity.class.getName(), slider.getComponent().getClassName());
        assertEquals(1, slider.getIntExtra("intent_current_photo", -1));
        assertEquals(2, slider.getStringArrayListExtra("intent_photos").size());
        // Building the slider from that intent checks that it starts with these extras.
        Robolectric.buildActivity(FullScreenPhotoSliderActivity.class, slider).setup();

        // Calling the WebView's chrome client with a custom view acts as the embedded player going
        // fullscreen. The screen answers by starting the video screen with the block's YouTube id.
        shadowOf((WebView) block(activity, 3)).getWebChromeClient().onShowCustomView(new View(activity), null);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("M7lc1UVf-VE", video.getStringExtra("intent_youtubeId"));
        Robolectric.buildActivity(FullScreenVideoActivity.class, video).setup();

        // Removing the second photo from block 2 leaves one photo. That single photo opens the
        // plain full-screen photo screen instead of the slider. The screen is opened again because
        // the first one has already built its views.
        Realm.getDefaultInstance().executeTransaction(r -> item("tb1").getToolbox().getBlocks().get(2).getPhotosBlock().getPhotos().remove(1));
        activity = open();
        photos = (RecyclerView) ((ViewGroup) block(activity, 2)).getChildAt(0);
        photos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.photoView).performClick();
        Intent single = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenPhotoActivity.class.getName(), single.getComponent().getClassName());
        assertEquals("ph1", single.getStringExtra("intent_photoUrl"));
    }

    /** A video block with a plain url gets its own player; closing the screen releases it. */
    @Test
    public void videoPlayerIsReleasedWithTheScreen() throws Exception {
        // Clearing the YouTube id and setting a plain URL on block 3 makes the screen build a
        // PlayerView there instead of a WebView.
        Realm.getDefaultInstance().executeTransaction(r -> {
            var video = item("tb1").getToolbox().getBlocks().get(3).getVideoBlock();
            video.setYoutubeid(null);
            video.setUrl(backend.baseUrl() + "video.mp4");
        });
        Intent intent = new Intent().putExtra("toolboxId", "tb1").putExtra("assignId", "as1");
        ActivityController<ToolboxActivity> controller = Robolectric.buildActivity(ToolboxActivity.class, intent).setup();
        SimpleExoPlayer player = (SimpleExoPlayer) ((PlayerView) ((ViewGroup) block(controller.get(), 3)).getChildAt(0)).getPlayer();
        // Running the activity through pause, stop and destroy should release the player. The test
        // reads the player's private playerReleased flag through reflection to confirm it.
        controller.pause().stop().destroy();
        Field released = SimpleExoPlayer.class.getDeclaredField("playerReleased");
        released.setAccessible(true);
        assertTrue(released.getBoolean(player));
    }
}
