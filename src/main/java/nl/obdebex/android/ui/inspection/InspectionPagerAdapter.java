package nl.obdebex.android.ui.inspection;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import kotlin.Lazy;
import kotlin.LazyKt;

import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.ToDoItem;

public final class InspectionPagerAdapter extends FragmentPagerAdapter {
    /**
     * Each Lazy runs its factory once, on the first getValue call, and keeps the fragment it
     * built.
     */
    private final Lazy<InspectionGeneralFragment> generalFragment;
    private final Lazy<InspectionQuestionsFragment> questionsFragment;
    private final Lazy<InspectionFinishFragment> remarkFragment;
    /**
     * Used only to resolve the page title strings.
     */
    private final Context context;
    /**
     * Passed to all three fragment factories, so every page works on the same item.
     */
    private final ToDoItem todoItem;

    @Override
    public CharSequence getPageTitle(int pos) {
        String title;
        // Position 2 gets the inspection_remark title, although its fragment is an
        // InspectionFinishFragment.
        switch (pos) {
            case 0:
                title = this.context.getString(R.string.inspection_general);
                return title;
            case 1:
                title = this.context.getString(R.string.inspection_questions);
                return title;
            case 2:
                title = this.context.getString(R.string.inspection_remark);
                return title;
            default:
                title = this.context.getString(R.string.inspection_general);
                return title;
        }
    }

    @Override
    public Fragment getItem(int pos) {
        Fragment fragment;
        // Same mapping as getPageTitle, so a page always shows the title that belongs to its
        // position.
        switch (pos) {
            case 0:
                fragment = this.getGeneralFragment();
                break;
            case 1:
                fragment = this.getQuestionsFragment();
                break;
            case 2:
                fragment = this.getRemarkFragment();
                break;
            default:
                fragment = this.getGeneralFragment();
        }

        return (Fragment) fragment;
    }

    public final ToDoItem getTodoItem() {
        return this.todoItem;
    }

    @Override
    public int getCount() {
        // Fixed page count that matches the three cases above. A new page needs a case in both
        // switches as well as a change here.
        return 3;
    }

    public final InspectionGeneralFragment getGeneralFragment() {
        return this.generalFragment.getValue();
    }

    public final InspectionQuestionsFragment getQuestionsFragment() {
        return this.questionsFragment.getValue();
    }

    public final InspectionFinishFragment getRemarkFragment() {
        return this.remarkFragment.getValue();
    }

    public InspectionPagerAdapter(Context context, FragmentManager fm, ToDoItem todoItem) {
        super(fm);

        this.context = context;
        this.todoItem = todoItem;
        this.generalFragment = LazyKt.lazy(() -> InspectionGeneralFragment.Companion.newInstance(getTodoItem()));
        this.questionsFragment = LazyKt.lazy(() -> InspectionQuestionsFragment.InspectionQuestionsFactory.newInstance(getTodoItem()));
        this.remarkFragment = LazyKt.lazy(() -> InspectionFinishFragment.RemarkFragmentFactory.newInstance(getTodoItem()));
    }
}
