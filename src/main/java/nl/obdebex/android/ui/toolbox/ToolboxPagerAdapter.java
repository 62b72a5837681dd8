/*
 * Turns a toolbox's questions into swipeable pages, one ToolboxFragment per question. Each
 * fragment also gets the toolbox and a flag marking the final question. Page titles number the
 * questions from 1 using the question_title string resource.
 */
package nl.obdebex.android.ui.toolbox;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import io.realm.RealmList;

import java.util.Arrays;

import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.toolbox.Toolbox;
import nl.obdebex.android.model.objects.toolbox.ToolboxQuestion;

public final class ToolboxPagerAdapter extends FragmentPagerAdapter {
    private final Context context;
    private final RealmList<ToolboxQuestion> questions;
    private final Toolbox toolbox;

    public ToolboxPagerAdapter(Context context, FragmentManager fm, Toolbox toolbox, RealmList<ToolboxQuestion> questions) {
        // The question list is held by reference and its size is read on each call, so the page
        // count follows the current list.
        super(fm);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(fm, "fm");
        Intrinsics.checkParameterIsNotNull(toolbox, "toolbox");
        Intrinsics.checkParameterIsNotNull(questions, "questions");
        this.context = context;
        this.toolbox = toolbox;
        this.questions = questions;
    }

    @Override
    public int getCount() {
        return this.questions.size();
    }

    @Override
    public Fragment getItem(int i) {
        // True only for the final index; with 5 questions only i = 4 gets the flag.
        boolean isLastQuestion = this.questions.size() - 1 == i;
        ToolboxQuestion toolboxQuestion = this.questions.get(i);
        return ToolboxFragment.Companion.newInstance(this.toolbox, toolboxQuestion, isLastQuestion);
    }

    @Override
    public CharSequence getPageTitle(int i) {
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        String string = this.context.getString(R.string.question_title);
        Intrinsics.checkExpressionValueIsNotNull(string, "context.getString(R.string.question_title)");
        // Shifts the zero-based page index to a one-based number, so page 0 is titled with 1.
        String format = String.format(string, Arrays.copyOf(new Object[]{Integer.valueOf(i + 1)}, 1));
        Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(format, *args)");
        return format;
    }
}
