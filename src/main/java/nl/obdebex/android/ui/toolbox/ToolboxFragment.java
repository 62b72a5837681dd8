/*
 * Shows one self-test question from a toolbox, lets the user pick answers, grades and stores them
 * in Realm, and reports progress to the hosting activity. The Companion factory sets the toolbox,
 * question and last-question flag, then loads any earlier answer for the question from the toolbox
 * results. onStart renders the title, content blocks and answer views and wires the execute
 * button. Without an answer, the button collects the selected indices, saves them and shows the
 * result; once an answer exists, it asks the listener to move on or finish. givenAnswer is the
 * shared state: saveAnswers sets it, and showResult and the button read it.
 */
package nl.obdebex.android.ui.toolbox;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.ContentBlock;
import nl.obdebex.android.model.objects.PossibleAnswer;
import nl.obdebex.android.model.objects.toolbox.Toolbox;
import nl.obdebex.android.model.objects.toolbox.ToolboxGivenAnswer;
import nl.obdebex.android.model.objects.toolbox.ToolboxQuestion;
import nl.obdebex.android.model.objects.toolbox.ToolboxResults;
import nl.obdebex.android.util.ExtensionsKt;

public final class ToolboxFragment extends Fragment {
    /**
     * Single static holder for the newInstance factory; its private constructor keeps it the only
     * instance.
     */
    public static final Companion Companion = new Companion();

    /**
     * Set in onAttach and cleared in onDetach, so every call site checks it for null first.
     */
    private OnZelftestInteractionListener listener;
    /**
     * Decides the button label after answering and whether a later click finishes the test instead
     * of asking for the next question.
     */
    private boolean lastQuestion;

    /**
     * The Toolbox in which this question is located
     */
    private Toolbox toolbox;
    /**
     * The question shown; may be null or an invalid Realm object, so each method checks before
     * using it.
     */
    private ToolboxQuestion question;

    /**
     * The Result you previously gave to this question.
     * Null if you haven't answered the question yet
     */
    private ToolboxGivenAnswer givenAnswer;
    /**
     * Created lazily on the first lookup and cleared in onDestroyView, so views from a destroyed
     * layout are not handed out again.
     */
    private HashMap<Integer, View> viewCache;
    /**
     * One view per possible answer, in the same order, so a view's position in this list equals
     * the answer index stored in saved answers and compared with the correct answers.
     */
    private List<AnswerView> answerViews = new ArrayList<>();
    /**
     * Maps a zero-based answer index to its letter for the result message; for example, correct
     * answers [0, 2] are shown as "A, C".
     */
    private String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
            "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * Renders all possible answers
     */
    public final void renderAnswers() {
        ToolboxQuestion question = this.question;
        if (question != null) {
            ((LinearLayout) findCachedViewById(R.id.answersContainer)).removeAllViews();
            // Clearing both the container and the list lets onStart run this again without
            // duplicating answer views or misaligning indices.
            answerViews.clear();
            // Counts possible answers in order; it advances even when no view is built, so indices
            // stay matched to the question's answers.
            int index = 0;
            for (PossibleAnswer answer : question.getPossibleAnswers()) {
                ToolboxGivenAnswer givenAnswer = this.givenAnswer;
                // Any earlier answer to this question marks every view as previously given, which
                // blocks toggling in the click callback.
                boolean prevGiven = givenAnswer != null;
                RealmList<Integer> givenAnswers;
                boolean prevSelected;
                if (givenAnswer != null && (givenAnswers = givenAnswer.getAnswers()) != null) {
                    // An answer is preselected when its index is in the saved list; a saved list
                    // [1] preselects the second answer.
                    prevSelected = givenAnswers.contains(index);
                } else {
                    prevSelected = false;
                }
                Context context = getContext();
                if (context != null) {
                    ToolboxQuestion currentQuestion = this.question;
                    // True only when the question type equals "multiResponse"; a null question or
                    // type gives false.
                    boolean multiResponse = "multiResponse".equals(
                            currentQuestion != null ? currentQuestion.getType() : null);
                    // Whether this index is among the question's correct answers, handed to the
                    // view with the other flags.
                    boolean correct = question.getCorrectAnswers().contains(index);
                    AnswerView answerView = new AnswerView(context, answer, correct, prevGiven, prevSelected, index,
                            multiResponse, new AnswerCallback() {
                                @Override
                                public void onAnswerClicked(PossibleAnswer answer, int index, AnswerView fromView) {
                                    // Toggles selection only for a fresh question whose views have
                                    // not been closed by a submission; otherwise clicks are
                                    // ignored.
                                    if (!fromView.getPrevGiven() && !fromView.getClosed()) {
                                        fromView.setAnswerSelected(!fromView.getAnswerSelected());
                                    }
                                }
                            });
                    answerViews.add(answerView);
                    ((LinearLayout) findCachedViewById(R.id.answersContainer)).addView(answerView);
                    // The same small margin is applied above and below each answer view.
                    int margin = context.getResources().getDimensionPixelSize(R.dimen.small_margin);
                    ExtensionsKt.setMarginTop(answerView, margin);
                    ExtensionsKt.setMarginBottom(answerView, margin);
                }
                index++;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The click listener is set on every start, replacing the previous one on the same button.
        int executeButtonId = R.id.executeButton;
        ((Button) findCachedViewById(executeButtonId)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (getGivenAnswer() != null) {
                    // If answer was given already, either go to next question, or finish up
                    if (isLastQuestion()) {
                        OnZelftestInteractionListener listener = ToolboxFragment.this.listener;
                        if (listener != null) {
                            listener.onSelfTestFinished();
                        }
                    } else {
                        OnZelftestInteractionListener listener = ToolboxFragment.this.listener;
                        if (listener != null) {
                            listener.onNextQuestion();
                        }
                    }
                } else {
                    // Check if minimum one answer has been given
                    // If so, show the result, if not, show an error message
                    ArrayList<Integer> answers = new ArrayList<>();
                    // Position in answerViews equals the answer index, so the collected list holds
                    // indices such as [0, 2].
                    int index = 0;
                    for (AnswerView answerView : getAnswerViews()) {
                        if (answerView.getAnswerSelected()) {
                            answers.add(index);
                        }
                        index++;
                    }
                    // Nothing is saved on an empty selection, so givenAnswer stays null and the
                    // next click runs this branch again.
                    if (answers.size() == 0) {
                        // Show error message
                        Toast.makeText(getActivity(), getString(R.string.error_minimal_answer),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Check given answer
                        for (AnswerView answerView : getAnswerViews()) {
                            // Closing the views first stops any further toggling once the answer
                            // is submitted.
                            answerView.close();
                        }
                        // saveAnswers sets givenAnswer, which showResult reads, so this order
                        // matters; the next click then takes the navigation branch.
                        saveAnswers(answers);
                        showResult();
                        OnZelftestInteractionListener listener = ToolboxFragment.this.listener;
                        if (listener != null) {
                            listener.onAnswerSubmitted();
                        }
                        // Last question with complete results shows the close label, any other
                        // last question shows the finish label, and other questions show the
                        // next-question label.
                        if (isLastQuestion()) {
                            Toolbox toolbox = getToolbox();
                            if (toolbox != null) {
                                ToolboxResults results = toolbox.getResults();
                                if (results != null && results.isComplete()) {
                                    Button button = (Button) findCachedViewById(R.id.executeButton);
                                    button.setText(getResources().getText(R.string.close_zelftest));
                                    // Returning skips the finish label set below.
                                    return;
                                }
                            }
                            Button button = (Button) findCachedViewById(R.id.executeButton);
                            button.setText(getResources().getText(R.string.finish_zelftest));
                        } else {
                            Button button = (Button) findCachedViewById(R.id.executeButton);
                            button.setText(getResources().getText(R.string.to_next_question));
                        }
                    }
                }
            }
        });
        // Restores the answered state of a previously answered question using the same label rules
        // as the click handler.
        if (givenAnswer != null) {
            if (lastQuestion) {
                Toolbox toolbox = this.toolbox;
                ToolboxResults results;
                if (toolbox != null && (results = toolbox.getResults()) != null && results.isComplete()) {
                    Button button = (Button) findCachedViewById(executeButtonId);
                    button.setText(getResources().getText(R.string.close_zelftest));
                } else {
                    Button button = (Button) findCachedViewById(executeButtonId);
                    button.setText(getResources().getText(R.string.finish_zelftest));
                }
            } else {
                Button button = (Button) findCachedViewById(executeButtonId);
                button.setText(getResources().getText(R.string.to_next_question));
            }
            showResult();
        }
        ToolboxQuestion question = this.question;
        // Rendering happens only for a question that is still a valid Realm object.
        if (question != null && question.isValid()) {
            TextView questionText = (TextView) findCachedViewById(R.id.questionText);
            questionText.setText(question.getTitle());
            renderContentBlocks();
            renderAnswers();
            // More than one correct answer shows the question-type hint; otherwise it is hidden.
            if (question.getCorrectAnswers().size() > 1) {
                TextView questionTypeMessage = (TextView) findCachedViewById(R.id.questionTypeMessage);
                questionTypeMessage.setVisibility(View.VISIBLE);
            } else {
                TextView questionTypeMessage = (TextView) findCachedViewById(R.id.questionTypeMessage);
                questionTypeMessage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the ContentBlocks
     */
    public final void renderContentBlocks() {
        ToolboxQuestion question = this.question;
        if (question != null) {
            ((LinearLayout) findCachedViewById(R.id.contentContainer)).removeAllViews();
            // One ContentBlockView is added per block of the question.
            for (ContentBlock block : question.getBlocks()) {
                Context context = getContext();
                if (context != null) {
                    ContentBlockView blockView = new ContentBlockView(context, block);
                    ((LinearLayout) findCachedViewById(R.id.contentContainer)).addView(blockView);
                }
            }
            int contentContainerId = R.id.contentContainer;
            LinearLayout contentContainer = (LinearLayout) findCachedViewById(contentContainerId);
            // The container is hidden when no block view was added, which also covers a missing
            // context.
            if (contentContainer.getChildCount() == 0) {
                LinearLayout container = (LinearLayout) findCachedViewById(contentContainerId);
                container.setVisibility(View.GONE);
            } else {
                LinearLayout container = (LinearLayout) findCachedViewById(contentContainerId);
                container.setVisibility(View.VISIBLE);
            }
        }
    }

    public final List<AnswerView> getAnswerViews() {
        return answerViews;
    }

    public final ToolboxGivenAnswer getGivenAnswer() {
        return givenAnswer;
    }

    public final ToolboxQuestion getQuestion() {
        return question;
    }

    public final Toolbox getToolbox() {
        return toolbox;
    }

    /**
     * Checks an answer
     *
     * @param answer        All selected answers
     * @return              True if all given answers are correct
     */
    public final boolean checkAnswer(List<Integer> answer) {
        ToolboxQuestion question = this.question;
        // Compares as sets through mutual containment, so order and repeats are ignored; correct
        // [0, 2] matches [2, 0] but not [0]. A null question gives false.
        return question != null && answer.containsAll(question.getCorrectAnswers())
                && question.getCorrectAnswers().containsAll(answer);
    }

    public final boolean isLastQuestion() {
        return lastQuestion;
    }

    /**
     * Loads the previous given answer from the Toolbox
     */
    public final void loadGivenAnswer() {
        Toolbox toolbox = this.toolbox;
        if (toolbox != null) {
            ToolboxResults results = toolbox.getResults();
            if (results != null) {
                RealmList<ToolboxGivenAnswer> answers = results.getAnswers();
                if (answers != null) {
                    // Finds saved answers whose ID field equals this question's id and keeps the
                    // first match; with no match givenAnswer is left unchanged, null for a new
                    // fragment.
                    RealmQuery<ToolboxGivenAnswer> query = answers.where();
                    if (query != null) {
                        String id = ToolboxGivenAnswer.Companion.getID();
                        ToolboxQuestion question = this.question;
                        RealmQuery<ToolboxGivenAnswer> idQuery = query.equalTo(id,
                                question != null ? question.getId() : null);
                        if (idQuery != null) {
                            RealmResults<ToolboxGivenAnswer> found = idQuery.findAll();
                            if (found != null && !found.isEmpty()) {
                                givenAnswer = found.get(0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the result of the given answer
     */
    public final void showResult() {
        Context context = getContext();
        if (context != null) {
            ToolboxGivenAnswer givenAnswer = this.givenAnswer;
            if (givenAnswer != null) {
                // A correct answer shows the correct hint in the answerTextTrue color; otherwise
                // the hint names the correct letters in answerTextFalse.
                if (givenAnswer.isCorrect()) {
                    int answerResultTextId = R.id.answerResultText;
                    TextView answerResultText = (TextView) findCachedViewById(answerResultTextId);
                    answerResultText.setText(getString(R.string.answer_hint_correct));
                    ((TextView) findCachedViewById(answerResultTextId))
                            .setTextColor(ResourcesCompat.getColor(context.getResources(),
                            R.color.answerTextTrue, null));
                } else {
                    ToolboxQuestion question = this.question;
                    List<Integer> correctAnswers;
                    String correctLetters;
                    if (question != null && (correctAnswers = question.getCorrectAnswers()) != null) {
                        // Turns each correct index into its letter and joins them; correct answers
                        // [1, 3] give "B, D" for the hint text.
                        List<String> letters = new ArrayList<>(correctAnswers.size());
                        for (Integer answerIndex : correctAnswers) {
                            letters.add(LETTERS[answerIndex]);
                        }
                        correctLetters = TextUtils.join(", ", letters);
                    } else {
                        correctLetters = null;
                    }
                    ToolboxQuestion currentQuestion = this.question;
                    // The multiResponse type picks the multiple-answer wording; every other type
                    // uses the single-answer one.
                    if ("multiResponse".equals(currentQuestion != null ? currentQuestion.getType() : null)) {
                        TextView answerResultText = (TextView) findCachedViewById(R.id.answerResultText);
                        answerResultText.setText(getString(R.string.answer_hint_incorrect_multiple, correctLetters));
                    } else {
                        TextView answerResultText = (TextView) findCachedViewById(R.id.answerResultText);
                        answerResultText.setText(getString(R.string.answer_hint_incorrect_single, correctLetters));
                    }
                    ((TextView) findCachedViewById(R.id.answerResultText))
                            .setTextColor(ResourcesCompat.getColor(context.getResources(),
                            R.color.answerTextFalse, null));
                }
            }
        }
    }

    /**
     * Saves the answers to the Realm
     *
     * @param answers       All answers given
     */
    public final void saveAnswers(List<Integer> answers) {
        // Create realm objects
        final RealmList<Integer> answerList = new RealmList<>();
        // The indices are copied into a RealmList so the transaction can store them on the new
        // answer object.
        answerList.addAll(answers);
        ToolboxQuestion question = this.question;
        // Together with the id check below, saving proceeds only for a valid question that has an
        // id.
        if (question == null || question.isValid()) {
            ToolboxQuestion currentQuestion = this.question;
            if ((currentQuestion != null ? currentQuestion.getId() : null) != null) {
                // executeTransaction runs the block synchronously and commits it, so givenAnswer
                // is set when this method returns.
                Realm realm = Realm.getDefaultInstance();
                if (realm != null) {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public final void execute(Realm transactionRealm) {
                            // The new answer holds the indices, the question id and its
                            // correctness from checkAnswer.
                            ToolboxGivenAnswer result = transactionRealm.createObject(ToolboxGivenAnswer.class);
                            result.setAnswers(answerList);
                            ToolboxQuestion question = getQuestion();
                            String id;
                            if (question == null || (id = question.getId()) == null) {
                                id = "";
                            }
                            result.setId(id);
                            result.setCorrect(checkAnswer(answerList));
                            // Copy new Answer
                            ToolboxGivenAnswer copiedAnswer = transactionRealm.copyToRealm(result);
                            setGivenAnswer(copiedAnswer);
                            // Add a new Results object if there isn't one
                            Toolbox toolbox = getToolbox();
                            // A toolbox without results gets a new ToolboxResults holding this
                            // answer; otherwise the answer is appended to the existing list.
                            if ((toolbox != null ? toolbox.getResults() : null) == null) {
                                ToolboxResults results = transactionRealm.createObject(ToolboxResults.class);
                                results.getAnswers().add(copiedAnswer);
                                Toolbox currentToolbox = getToolbox();
                                if (currentToolbox != null) {
                                    currentToolbox.setResults(results);
                                }
                            } else {
                                Toolbox currentToolbox = getToolbox();
                                if (currentToolbox != null) {
                                    ToolboxResults results = currentToolbox.getResults();
                                    if (results != null) {
                                        RealmList<ToolboxGivenAnswer> resultAnswers = results.getAnswers();
                                        if (resultAnswers != null) {
                                            resultAnswers.add(copiedAnswer);
                                        }
                                    }
                                }
                            }
                            // Mark Results as modified and needing syncing
                            Toolbox currentToolbox = getToolbox();
                            // The results are flagged as modified after every saved answer.
                            if (currentToolbox != null) {
                                ToolboxResults results = currentToolbox.getResults();
                                if (results != null) {
                                    results.setModified(true);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    public final void setGivenAnswer(ToolboxGivenAnswer givenAnswer) {
        this.givenAnswer = givenAnswer;
    }

    public final void setLastQuestion(boolean lastQuestion) {
        this.lastQuestion = lastQuestion;
    }

    public final void setQuestion(ToolboxQuestion question) {
        this.question = question;
    }

    public final void setToolbox(Toolbox toolbox) {
        this.toolbox = toolbox;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other context fails at attach time
        // with a RuntimeException.
        if (!(context instanceof OnZelftestInteractionListener)) {
            throw new RuntimeException(context.toString() + " must implement OnZelftestInteractionListener");
        }
        listener = (OnZelftestInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching, since the fragment manager adds it to the
        // container.
        return inflater.inflate(R.layout.fragment_zelftest_question, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping cached views here prevents lookups on a recreated view from returning views of
        // the old layout.
        clearFindViewByIdCache();
    }

    public void clearFindViewByIdCache() {
        HashMap<Integer, View> viewCache = this.viewCache;
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    /**
     * Looks up a view by id, caching the result until the view is destroyed
     */
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // A miss, including a cached null from a failed lookup, triggers a fresh findViewById on
        // the root view.
        if (view == null) {
            View root = getView();
            // Before the view exists or after it is destroyed, lookups return null and nothing is
            // cached.
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Callbacks fired in this Fragment
     */
    public interface OnZelftestInteractionListener {
        /**
         * Called when an already answered last question's button is pressed.
         */
        void onSelfTestFinished();

        /**
         * Called right after a new answer is saved and its result shown.
         */
        void onAnswerSubmitted();

        /**
         * Called when an already answered question that is not the last one has its button
         * pressed.
         */
        void onNextQuestion();
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Creates a new Question
         *
         * @param toolbox       The toolbox this questions belongs to
         * @param question      The question to ask
         * @param lastQuestion  Whether this is the toolbox's last question
         * @return              The created ToolboxFragment
         */
        public final ToolboxFragment newInstance(Toolbox toolbox, ToolboxQuestion question, boolean lastQuestion) {
            // Setters run before loadGivenAnswer because the lookup needs both the toolbox and the
            // question id.
            ToolboxFragment fragment = new ToolboxFragment();
            fragment.setToolbox(toolbox);
            fragment.setQuestion(question);
            fragment.setLastQuestion(lastQuestion);
            fragment.loadGivenAnswer();
            return fragment;
        }
    }
}
