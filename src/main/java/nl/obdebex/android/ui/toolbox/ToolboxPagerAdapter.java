package nl.obdebex.android.ui.toolbox;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.m;
import androidx.fragment.app.q;

import f.z.d.l;
import f.z.d.t;

import io.realm.b0;

import java.util.Arrays;

import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.toolbox.Toolbox;
import nl.obdebex.android.model.objects.toolbox.ToolboxQuestion;

public final class ToolboxPagerAdapter extends q {
    private final Context context;
    private final b0<ToolboxQuestion> questions;
    private final Toolbox toolbox;

    public ToolboxPagerAdapter(Context context, m fm, Toolbox toolbox, b0<ToolboxQuestion> questions) {
        super(fm);
        l.c(context, "context");
        l.c(fm, "fm");
        l.c(toolbox, "toolbox");
        l.c(questions, "questions");
        this.context = context;
        this.toolbox = toolbox;
        this.questions = questions;
    }

    @Override
    public int d() {
        return this.questions.size();
    }

    @Override
    public Fragment t(int i) {
        // Only the final page is told it is last, e.g. with 5 questions index 4.
        boolean isLastQuestion = this.questions.size() - 1 == i;
        ToolboxQuestion toolboxQuestion = this.questions.get(i);
        return ToolboxFragment.Companion.newInstance(this.toolbox, toolboxQuestion, isLastQuestion);
    }

    @Override
    public CharSequence f(int i) {
        t stringCompanion = t.a;
        String string = this.context.getString(R.string.question_title);
        l.b(string, "context.getString(R.string.question_title)");
        // Page titles are 1-based, so index 0 is titled with 1.
        String format = String.format(string, Arrays.copyOf(new Object[]{Integer.valueOf(i + 1)}, 1));
        l.b(format, "java.lang.String.format(format, *args)");
        return format;
    }
}
