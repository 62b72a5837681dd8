/*
 * A toolbox content block stored in Realm that owns up to five kinds of sub-block. Deleting it
 * through the cascade helpers first removes each sub-block that is set, then the block itself. Its
 * Companion exposes name strings to Java and Kotlin callers alike.
 */
package nl.obdebex.android.model.objects;

import io.realm.RealmObject;

import nl.obdebex.android.cascade.CascadeDeletable;
import nl.obdebex.android.cascade.RealmCascadeKt;

/**
 * One block of toolbox content: a title and subtitle with one kind of content (text, list, photos,
 * video or a meeting), all owned by the block.
 */
public class ContentBlock extends RealmObject implements CascadeDeletable {
    public static final Companion Companion = new Companion();
    /**
     * _NAME is the Realm class name as a string; MEETINGBLOCK is the name of the meetingBlock
     * field.
     */
    private static String _NAME = "ContentBlock";
    private static String MEETINGBLOCK = "meetingBlock";

    private String title;
    private String subtitle;
    private boolean highlighted;
    private TextBlock textBlock;
    private ListBlock listBlock;
    private PhotosBlock photosBlock;
    private VideoBlock videoBlock;
    private ToolboxMeetingBlock meetingBlock;

    /**
     * Runs inside deleteFromRealmCascade before this block is removed. Each sub-block that is set
     * goes through the same helper, so it deletes whatever it owns before it goes. A null field
     * means that kind of content is absent and is skipped.
     */
    @Override
    public void deleteCascade() {
        if (textBlock != null) {
            RealmCascadeKt.deleteFromRealmCascade(textBlock);
        }
        if (listBlock != null) {
            RealmCascadeKt.deleteFromRealmCascade(listBlock);
        }
        if (photosBlock != null) {
            RealmCascadeKt.deleteFromRealmCascade(photosBlock);
        }
        if (videoBlock != null) {
            RealmCascadeKt.deleteFromRealmCascade(videoBlock);
        }
        if (meetingBlock != null) {
            RealmCascadeKt.deleteFromRealmCascade(meetingBlock);
        }
    }

    public final String getTitle() {
        return title;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final boolean getHighlighted() {
        return highlighted;
    }

    public final TextBlock getTextBlock() {
        return textBlock;
    }

    public final ListBlock getListBlock() {
        return listBlock;
    }

    public final PhotosBlock getPhotosBlock() {
        return photosBlock;
    }

    public final VideoBlock getVideoBlock() {
        return videoBlock;
    }

    public final ToolboxMeetingBlock getMeetingBlock() {
        return meetingBlock;
    }

    /**
     * Gives callers the same ContentBlock.Companion.get_NAME() form that the Kotlin model classes
     * offer for their constants.
     */
    public static final class Companion {
        private Companion() {}

        public final String get_NAME() {
            return ContentBlock._NAME;
        }

        public final String getMEETINGBLOCK() {
            return ContentBlock.MEETINGBLOCK;
        }
    }
}
