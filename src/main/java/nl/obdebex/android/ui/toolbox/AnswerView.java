/*
 * Draws one answer option of a toolbox question as a card with a letter label, the answer text and
 * a radio button. Three flags decide the look: closed, correct and userSelected. updateViews maps
 * each combination to a checked state, a button drawable and a card background. multipleChoice
 * only swaps in the alternate button drawables. Taps on the card or on the radio button go to the
 * AnswerCallback only while the view is open. The callback decides what happens, and it can redraw
 * the view through selectAnswer or close.
 */
package nl.obdebex.android.ui.toolbox;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.PossibleAnswer;
import nl.obdebex.android.repository.AnswerLabels;

public final class AnswerView extends LinearLayout {
    private HashMap viewCache;
    private final PossibleAnswer answer;
    private boolean correct;
    private boolean closed;
    private boolean userSelected;
    private final int position;
    private final boolean multipleChoice;
    private final boolean prevGiven;
    private final AnswerCallback callback;

    public AnswerView(Context context, PossibleAnswer possibleAnswer, boolean correct, boolean closed, boolean userSelected, int position, boolean multipleChoice, AnswerCallback callback) {
        super(context);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(possibleAnswer, "answer");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        this.answer = possibleAnswer;
        this.correct = correct;
        this.closed = closed;
        // Snapshot of the closed state at construction; unlike closed, it never changes
        // afterwards.
        this.prevGiven = closed;
        this.userSelected = userSelected;
        this.position = position;
        this.multipleChoice = multipleChoice;
        this.callback = callback;
        LinearLayout.inflate(context, R.layout.toolbox_answer, this);
        TextView textView = (TextView) findCachedView(R.id.answerTitle);
        Intrinsics.checkExpressionValueIsNotNull(textView, "answerTitle");
        // The label comes from the shared label array at this view's position, so position must be
        // a valid index into that array or this throws.
        textView.setText(context.getString(R.string.answer_title, new Object[]{AnswerLabels.Companion.getLabels()[position]}));
        textView = (TextView) findCachedView(R.id.answerText);
        Intrinsics.checkExpressionValueIsNotNull(textView, "answerText");
        textView.setText(possibleAnswer.getText());
        CardView cardView = (CardView) findCachedView(R.id.answerCard);
        Intrinsics.checkExpressionValueIsNotNull(cardView, "answerCard");
        cardView.setCardElevation(0);
        // Draws the initial state before the click listeners are attached.
        updateViews();
        ((CardView) findCachedView(R.id.answerCard)).setOnClickListener(new CardClickListener());
        ((RadioButton) findCachedView(R.id.answerSelect)).setOnClickListener(new SelectClickListener());
    }

    /**
     * When closed, the checkmark shows correctness and the card shows whether the user picked it;
     * for example closed, wrong and user-selected gives an unchecked button with the
     * selected_false drawables. When open, only the user's selection is shown, with
     * answer_card_selected or answer_card_neutral.
     */
    private final void updateViews() {
        RadioButton radioButton;
        if (this.closed) {
            if (this.correct) {
                radioButton = (RadioButton) findCachedView(R.id.answerSelect);
                Intrinsics.checkExpressionValueIsNotNull(radioButton, "answerSelect");
                radioButton.setChecked(true);
                setAnswerButtonDrawable(this.multipleChoice ? R.drawable.answer_button_multiple_choice_selected_true : R.drawable.answer_button_selected_true);
                if (this.userSelected) {
                    setAnswerCardBackground(R.drawable.answer_card_selected_true);
                } else {
                    setAnswerCardBackground(R.drawable.answer_card_unselected_true);
                }
            } else {
                radioButton = (RadioButton) findCachedView(R.id.answerSelect);
                Intrinsics.checkExpressionValueIsNotNull(radioButton, "answerSelect");
                radioButton.setChecked(false);
                setAnswerButtonDrawable(this.multipleChoice ? R.drawable.answer_button_multiple_choice_selected_false : R.drawable.answer_button_selected_false);
                if (this.userSelected) {
                    setAnswerCardBackground(R.drawable.answer_card_selected_false);
                } else {
                    setAnswerCardBackground(R.drawable.answer_card_unselected_false);
                }
            }
        } else if (this.userSelected) {
            radioButton = (RadioButton) findCachedView(R.id.answerSelect);
            Intrinsics.checkExpressionValueIsNotNull(radioButton, "answerSelect");
            radioButton.setChecked(true);
            setAnswerButtonDrawable(this.multipleChoice ? R.drawable.answer_button_multiple_choice_selected : R.drawable.answer_button_selected);
            setAnswerCardBackground(R.drawable.answer_card_selected);
        } else {
            radioButton = (RadioButton) findCachedView(R.id.answerSelect);
            Intrinsics.checkExpressionValueIsNotNull(radioButton, "answerSelect");
            radioButton.setChecked(false);
            setAnswerButtonDrawable(this.multipleChoice ? R.drawable.answer_button_multiple_choice_unselected : R.drawable.answer_button_unselected);
            setAnswerCardBackground(R.drawable.answer_card_neutral);
        }
    }

    /**
     * Puts the drawable at the start side of the radio button; the three zeros mean no drawable on
     * the other sides.
     */
    private final void setAnswerButtonDrawable(int i) {
        ((RadioButton) findCachedView(R.id.answerSelect)).setCompoundDrawablesRelativeWithIntrinsicBounds(i, 0, 0, 0);
    }

    private final void setAnswerCardBackground(int i) {
        CardView cardView = (CardView) findCachedView(R.id.answerCard);
        Intrinsics.checkExpressionValueIsNotNull(cardView, "answerCard");
        cardView.setBackground(getContext().getDrawable(i));
    }

    /**
     * Default-argument helper: when bit 0 of i is set the Boolean is treated as omitted and
     * replaced by null, so selectAnswer toggles. For example i = 1 toggles, and i = 0 with TRUE
     * selects.
     */
    public static void selectAnswerWithDefaults(AnswerView answerView, Boolean bool, int i, Object obj) {
        if ((i & 1) != 0) {
            bool = null;
        }
        answerView.selectAnswer(bool);
    }

    /**
     * Locks the view into its result display; after this the click listeners stop reaching the
     * callback.
     */
    public final void close() {
        this.closed = true;
        updateViews();
    }

    public final void selectAnswer(Boolean bool) {
        // Null flips the current selection, and a non-null value sets it directly; either way the
        // view is redrawn.
        this.userSelected = bool != null ? bool.booleanValue() : !this.userSelected;
        updateViews();
    }

    public final PossibleAnswer getAnswer() {
        return this.answer;
    }

    public final boolean getAnswerSelected() {
        return this.userSelected;
    }

    public final AnswerCallback getCallback() {
        return this.callback;
    }

    /**
     * Whether the answer was already given when this view was made (the closed state it started
     * with).
     */
    public final boolean getPrevGiven() {
        return this.prevGiven;
    }

    public final boolean getClosed() {
        return this.closed;
    }

    public final boolean getCorrect() {
        return this.correct;
    }

    public final int getPosition() {
        return this.position;
    }

    public final boolean getUserSelected() {
        return this.userSelected;
    }

    /**
     * Changes the flag without calling updateViews, so the view keeps its old look until close or
     * selectAnswer is called.
     */
    public final void setClosed(boolean closed) {
        this.closed = closed;
    }

    /**
     * Does not redraw either; the new correctness only shows on the next updateViews.
     */
    public final void setCorrect(boolean correct) {
        this.correct = correct;
    }

    /**
     * Changes the selection without redrawing, unlike selectAnswer and setAnswerSelected.
     */
    public final void setUserSelected(boolean userSelected) {
        this.userSelected = userSelected;
    }

    /**
     * Sets the selection and redraws.
     */
    public final void setAnswerSelected(boolean selected) {
        selectAnswer(selected);
    }

    /**
     * Same lazy id-to-view cache as elsewhere; a missing view is looked up again on each call
     * because null is never treated as a cache hit.
     */
    public View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        view = findViewById(i);
        this.viewCache.put(Integer.valueOf(i), view);
        return view;
    }

    public final class SelectClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // Ignored once the view is closed, so answers cannot change after the result is shown.
            if (!AnswerView.this.getClosed()) {
                callback.onAnswerClicked(answer, position, AnswerView.this);
            }
        }
    }

    public final class CardClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // The card forwards exactly like the radio button, so a tap anywhere on the option
            // counts as the same click.
            if (!AnswerView.this.getClosed()) {
                callback.onAnswerClicked(answer, position, AnswerView.this);
            }
        }
    }
}
