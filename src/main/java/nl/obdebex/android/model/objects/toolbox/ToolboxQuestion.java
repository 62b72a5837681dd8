/*
 * Realm model for one toolbox question: id, type and title strings, its content blocks, its
 * possible answers and its correct answers as integers. deleteCascade hands the two lists of
 * linked objects to the cascade helper; the integer list holds plain values, so nothing is
 * cascaded from it. The Companion returns the name strings, each equal to the matching declared
 * field name.
 */
package nl.obdebex.android.model.objects.toolbox;

import io.realm.RealmList;
import io.realm.RealmObject;

import nl.obdebex.android.cascade.CascadeDeletable;
import nl.obdebex.android.cascade.RealmCascadeKt;
import nl.obdebex.android.model.objects.ContentBlock;
import nl.obdebex.android.model.objects.PossibleAnswer;

public class ToolboxQuestion extends RealmObject implements CascadeDeletable {
    public static final Companion Companion = new Companion();
    private static String ID = "id";
    private static String TYPE = "type";
    private static String TITLE = "title";
    private static String BLOCKS = "blocks";
    private static String POSSIBLEANSWERS = "possibleAnswers";
    private static String CORRECTANSWERS = "correctAnswers";

    private String id = "";
    /**
     * type and title have no default and stay null until set, unlike id, which starts as an empty
     * string.
     */
    private String type;
    private String title;
    private RealmList<ContentBlock> blocks = new RealmList<>();
    private RealmList<PossibleAnswer> possibleAnswers = new RealmList<>();
    /**
     * Plain integers, not links to PossibleAnswer objects, so they need no cascade of their own
     * and go away with the question's row.
     */
    private RealmList<Integer> correctAnswers = new RealmList<>();

    @Override
    public void deleteCascade() {
        // Only blocks and possibleAnswers are passed on; skipping either would leave its objects
        // behind in the Realm after the question is deleted.
        RealmCascadeKt.deleteAllFromRealmCascade(blocks);
        RealmCascadeKt.deleteAllFromRealmCascade(possibleAnswers);
    }

    public final RealmList<ContentBlock> getBlocks() {
        return blocks;
    }

    public final RealmList<Integer> getCorrectAnswers() {
        return correctAnswers;
    }

    public final String getId() {
        return id;
    }

    public final RealmList<PossibleAnswer> getPossibleAnswers() {
        return possibleAnswers;
    }

    public final String getTitle() {
        return title;
    }

    public final String getType() {
        return type;
    }

    /**
     * Each list setter swaps the whole list reference instead of editing the existing list.
     */
    public final void setBlocks(RealmList<ContentBlock> blocks) {
        this.blocks = blocks;
    }

    public final void setCorrectAnswers(RealmList<Integer> correctAnswers) {
        this.correctAnswers = correctAnswers;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final void setPossibleAnswers(RealmList<PossibleAnswer> possibleAnswers) {
        this.possibleAnswers = possibleAnswers;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public static final class Companion {
        private Companion() {}

        public final String getBLOCKS() {
            return ToolboxQuestion.BLOCKS;
        }

        public final String getCORRECTANSWERS() {
            return ToolboxQuestion.CORRECTANSWERS;
        }

        public final String getID() {
            return ToolboxQuestion.ID;
        }

        public final String getPOSSIBLEANSWERS() {
            return ToolboxQuestion.POSSIBLEANSWERS;
        }

        public final String getTITLE() {
            return ToolboxQuestion.TITLE;
        }

        public final String getTYPE() {
            return ToolboxQuestion.TYPE;
        }
    }
}
