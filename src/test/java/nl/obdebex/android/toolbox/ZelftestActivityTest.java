/*
 * Tests the self-test screen by starting it from the toolbox screen as a user would. The tests
 * answer questions through the answer cards, check the result texts and tab icons, and finish
 * through the closing dialog. Finally they check the results that come back to the toolbox screen,
 * are stored in Realm and are posted to the backend. open must run before returnToToolbox, because
 * it sets the shared toolbox and started fields that returnToToolbox uses.
 */
package nl.obdebex.android.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import nl.obdebex.android.R;
import nl.obdebex.android.ui.toolbox.ToolboxActivity;
import nl.obdebex.android.ui.toolbox.ToolboxFeedbackActivity;
import nl.obdebex.android.ui.toolbox.ToolboxFragment;
import nl.obdebex.android.ui.toolbox.ZelftestActivity;

@RunWith(RobolectricTestRunner.class)
public class ZelftestActivityTest extends Synced {
    /**
     * The toolbox screen that open builds; returnToToolbox checks that it finishes.
     */
    private ToolboxActivity toolbox;
    /**
     * The intent that started the self-test for a result; it is used again when the result is
     * handed back.
     */
    private Intent started;

    /** Opens the toolbox screen and starts its test, as the user does. */
    private ZelftestActivity open(String toolboxId, String assignId) {
        Intent intent = new Intent().putExtra("toolboxId", toolboxId).putExtra("assignId", assignId);
        toolbox = Robolectric.buildActivity(ToolboxActivity.class, intent).setup().get();
        toolbox.findViewById(R.id.startTestButton).performClick();
        // The start button launches the self-test for a result. The intent it used is captured so
        // the test can build the self-test screen itself.
        started = shadowOf(toolbox).getNextStartedActivityForResult().intent;
        ZelftestActivity test = Robolectric.buildActivity(ZelftestActivity.class, started).setup().get();
        return test;
    }

    /** Hands the finished test's result back to the toolbox screen. */
    private void returnToToolbox(ZelftestActivity test) {
        assertEquals(Activity.RESULT_OK, shadowOf(test).getResultCode());
        // Delivers RESULT_OK to the toolbox screen with the original intent; the screen is then
        // expected to close itself.
        shadowOf(toolbox).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(toolbox.isFinishing());
    }

    /** The page of question i. */
    private static View page(ZelftestActivity activity, int i) {
        // Pages are matched by comparing the identity (==) of their question with question i of
        // the toolbox. Fragments with no view yet are skipped. If no page matches, an
        // AssertionError is thrown.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            ToolboxFragment page = (ToolboxFragment) f;
            if (page.getView() != null && page.getQuestion() == ToolboxActivityTest.item(activity.getToolboxId()).getToolbox().getQuestions().get(i)) {
                return page.getView();
            }
        }
        throw new AssertionError("no page " + i);
    }

    /** Taps the answer cards, submits and returns the result text. */
    private static String answer(View page, int... answers) {
        ViewGroup cards = page.findViewById(R.id.answersContainer);
        // Each number is the index of an answer card. Passing several numbers selects several
        // cards before submitting.
        for (int a : answers) {
            cards.getChildAt(a).findViewById(R.id.answerCard).performClick();
        }
        page.findViewById(R.id.executeButton).performClick();
        return ((TextView) page.findViewById(R.id.answerResultText)).getText().toString();
    }

    private static int tabIcon(ZelftestActivity activity, int i) {
        TabLayout tabs = activity.findViewById(R.id.zelftestTabLayout);
        // The icon is compared by the drawable resource id it was created from.
        return shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId();
    }

    @Test
    public void selfTestHintsIconsAndUploadToAssignment() {
        ZelftestActivity activity = open("tb1", "as1");
        ViewPager pager = activity.findViewById(R.id.zelftestViewPager);
        assertEquals(2, pager.getAdapter().getCount());
        View first = page(activity, 0);
        // Submitting with no card selected only shows the minimal-answer toast.
        first.findViewById(R.id.executeButton).performClick();
        assertEquals(Synced.text(R.string.error_minimal_answer), ShadowToast.getTextOfLatestToast());
        assertEquals("Helaas, het juiste antwoord is B.", answer(first, 0));
        assertEquals(R.drawable.ic_zelftest_answer_wrong, tabIcon(activity, 0));
        // The second tab keeps its disabled "none" icon until the first question is answered.
        assertEquals(R.drawable.ic_zelftest_answer_none_disabled, tabIcon(activity, 1));
        // Once a question is answered, the same button moves the pager on to the next question.
        first.findViewById(R.id.executeButton).performClick();
        assertEquals(1, pager.getCurrentItem());
        View second = page(activity, 1);
        // Cards 0 and 2 together make the correct answer, so this question accepts more than one
        // card.
        assertEquals("Goed beantwoord!", answer(second, 0, 2));
        assertEquals(R.drawable.ic_zelftest_answer_correct, tabIcon(activity, 1));
        second.findViewById(R.id.executeButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Synced.waitFor(() -> true);
        returnToToolbox(activity);
        // The results are posted after the screen returns, under the assignment path
        // "toolboxresults/as1".
        Synced.waitFor(() -> !backend.posted("toolboxresults/as1").isEmpty());
        JsonObject posted = backend.posted("toolboxresults/as1").get(0);
        assertEquals(2, posted.getAsJsonArray("answers").size());
        assertTrue(posted.get("complete").getAsBoolean());
    }

    @Test
    public void feedbackIsStoredWithTheResults() {
        // An empty assignId sends the results to "toolbox/tb2/results" instead of an assignment
        // path.
        ZelftestActivity activity = open("tb2", "");
        View page = page(activity, 0);
        assertEquals("Goed beantwoord!", answer(page, 0));
        page.findViewById(R.id.executeButton).performClick();
        // The neutral button of the closing dialog opens the feedback screen for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Synced.waitFor(() -> true);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ToolboxFeedbackActivity feedback = Robolectric.buildActivity(ToolboxFeedbackActivity.class, intent).setup().get();
        assertEquals("Zelftest gevaarlijke stoffen", ((TextView) feedback.findViewById(R.id.feedbackTitle)).getText().toString());
        ((EditText) feedback.findViewById(R.id.feedbackEditText)).setText("Duidelijke uitleg");
        feedback.findViewById(R.id.submitButton).performClick();
        // Hands the feedback screen's result intent back to the self-test screen, as the system
        // would when the feedback screen closes.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(feedback).getResultIntent());
        returnToToolbox(activity);
        // The feedback is saved in the toolbox's Realm results before the post to the backend is
        // checked.
        assertEquals("Duidelijke uitleg", ToolboxActivityTest.item("tb2").getToolbox().getResults().getFeedback());
        Synced.waitFor(() -> !backend.posted("toolbox/tb2/results").isEmpty());
        assertEquals("Duidelijke uitleg", backend.posted("toolbox/tb2/results").get(0).get("feedback").getAsString());
    }
}
