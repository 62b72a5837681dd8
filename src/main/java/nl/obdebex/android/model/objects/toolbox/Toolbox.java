/*
 * Realm model for a toolbox made of content blocks, questions and one results object, which its
 * cascade delete removes together with the toolbox. New data comes in through update: it deletes
 * the current blocks and questions, takes over the incoming toolbox's blocks and questions, and
 * replaces the stored results only when the incoming results are complete. The Companion returns
 * the name strings, each equal to the matching declared field name.
 */
package nl.obdebex.android.model.objects.toolbox;

import io.realm.RealmList;
import io.realm.RealmObject;

import nl.obdebex.android.cascade.CascadeDeletable;
import nl.obdebex.android.cascade.RealmCascadeKt;
import nl.obdebex.android.model.objects.ContentBlock;

public class Toolbox extends RealmObject implements CascadeDeletable {
    public static final Companion Companion = new Companion();
    private static String BLOCKS = "blocks";
    private static String QUESTIONS = "questions";
    public static String RESULTS = "results";

    private RealmList<ContentBlock> blocks = new RealmList<>();
    private RealmList<ToolboxQuestion> questions = new RealmList<>();
    /**
     * Starts as a fresh instance, so results is non-null on construction; setResults may still
     * store null, which deleteCascade and update both check before deleting.
     */
    private ToolboxResults results = new ToolboxResults();

    @Override
    public void deleteCascade() {
        RealmCascadeKt.deleteAllFromRealmCascade(blocks);
        RealmCascadeKt.deleteAllFromRealmCascade(questions);
        // Blocks and questions go first; a null results is simply skipped rather than passed to
        // the cascade helper.
        ToolboxResults current = results;
        if (current != null) {
            RealmCascadeKt.deleteFromRealmCascade(current);
        }
    }

    public final RealmList<ContentBlock> getBlocks() {
        return blocks;
    }

    public final RealmList<ToolboxQuestion> getQuestions() {
        return questions;
    }

    public final ToolboxResults getResults() {
        return results;
    }

    public final void setBlocks(RealmList<ContentBlock> blocks) {
        this.blocks = blocks;
    }

    public final void setQuestions(RealmList<ToolboxQuestion> questions) {
        this.questions = questions;
    }

    public final void setResults(ToolboxResults results) {
        this.results = results;
    }

    // Replaces the content with that of the given toolbox; results are only taken over once complete.
    public final void update(Toolbox toolbox) {
        // The old blocks and questions are deleted before the argument is checked, so a null or
        // invalid toolbox still removes them and adds nothing back.
        RealmCascadeKt.deleteAllFromRealmCascade(blocks);
        RealmCascadeKt.deleteAllFromRealmCascade(questions);
        if (toolbox != null && toolbox.isValid()) {
            blocks.addAll(toolbox.blocks);
            questions.addAll(toolbox.questions);
            ToolboxResults newResults = toolbox.results;
            // Null or incomplete incoming results leave the stored results untouched; for example,
            // incoming results with complete set to false keep whatever was saved before.
            if (newResults != null && newResults.isComplete()) {
                ToolboxResults current = results;
                if (current != null) {
                    RealmCascadeKt.deleteFromRealmCascade(current);
                }
                // The old results are deleted first, then the incoming object is copied into this
                // toolbox's Realm and the copy replaces the reference; getRealm requires this
                // toolbox to be managed.
                results = getRealm().copyToRealm(toolbox.results);
            }
        }
    }

    /**
     * Only RESULTS can be reassigned, through setRESULTS; the other two names are fixed here.
     */
    public static final class Companion {
        private Companion() {}

        public final String getBLOCKS() {
            return Toolbox.BLOCKS;
        }

        public final String getQUESTIONS() {
            return Toolbox.QUESTIONS;
        }

        public final String getRESULTS() {
            return Toolbox.RESULTS;
        }

        public final void setRESULTS(String results) {
            Toolbox.RESULTS = results;
        }
    }
}
