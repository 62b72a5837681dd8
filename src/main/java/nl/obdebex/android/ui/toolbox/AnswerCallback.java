package nl.obdebex.android.ui.toolbox;

import nl.obdebex.android.model.objects.PossibleAnswer;

/**
 * Told when an answer card (or its radio button) is tapped while the question is open; the
 * owner of the cards decides what the tap selects.
 */
public interface AnswerCallback {
    /**
     * fromView is the card that was tapped.
     */
    void onAnswerClicked(PossibleAnswer answer, int index, AnswerView fromView);
}
