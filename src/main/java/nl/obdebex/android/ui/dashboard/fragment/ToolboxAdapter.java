/*
 * Shows the current user's completed toolbox sessions as RecyclerView rows, each with a relative
 * date and a score of correct answers, narrowed by a case-insensitive search text. getToolboxItems
 * queries the user's toolbox to-do items through Realm, keeps those whose nested completion flag
 * is true, sorts them newest first and drops those that matchesSearch rejects. getItemCount and
 * onBindViewHolder each rebuild that list, so a bound position indexes the list state that was
 * counted. filter only stores the text, and the rows follow it the next time the adapter counts or
 * binds.
 */
package nl.obdebex.android.ui.dashboard.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;

import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.ContentBlock;
import nl.obdebex.android.model.objects.ListBlock;
import nl.obdebex.android.model.objects.Photo;
import nl.obdebex.android.model.objects.PhotosBlock;
import nl.obdebex.android.model.objects.PossibleAnswer;
import nl.obdebex.android.model.objects.TextBlock;
import nl.obdebex.android.model.objects.ToDoItem;
import nl.obdebex.android.model.objects.User;
import nl.obdebex.android.model.objects.toolbox.Toolbox;
import nl.obdebex.android.model.objects.toolbox.ToolboxGivenAnswer;
import nl.obdebex.android.model.objects.toolbox.ToolboxQuestion;
import nl.obdebex.android.model.objects.toolbox.ToolboxResults;
import nl.obdebex.android.repository.Model;
import nl.obdebex.android.icons.CategoryIconResolver;

public final class ToolboxAdapter extends RecyclerView.Adapter<ToolboxAdapter.ViewHolder> {

    private final Context context;
    /**
     * Receives the value worked out in getItemCount every time RecyclerView asks for the count.
     */
    private final Function1<Integer, Unit> callback;
    /**
     * Dotted Realm path to the toolbox completion flag, used by the equalTo filter in
     * getToolboxItems.
     */
    private final String completeQueryField;

    /**
     * Renders dates as relative phrases in Dutch rather than as calendar dates.
     */
    private final org.ocpsoft.prettytime.PrettyTime dateFormatter;
    /**
     * Current filter text; an empty string matches any non-null field, so only items whose
     * searched fields are all null drop out.
     */
    private String searchText;

    public ToolboxAdapter(Context context, Function1<? super Integer, Unit> callback) {
        this.context = context;
        this.callback = (Function1<Integer, Unit>) callback;

        // Realm field path of the completion flag in the toolbox results
        String str = "%s.%s.%s";
        // Field names joined with dots into a path of the form "a.b.c", from the to-do item
        // through toolbox results to the completion flag.
        Object[] args = {ToDoItem.Companion.getTOOLBOX(), Toolbox.Companion.getRESULTS(), ToolboxResults.Companion.getISCOMPLETE()};
        String queryField = String.format(str, Arrays.copyOf(args, args.length));
        this.completeQueryField = queryField;
        this.searchText = "";
        this.dateFormatter = new org.ocpsoft.prettytime.PrettyTime(Locale.forLanguageTag("nl-NL"));
    }

    public final Context getContext() {
        return this.context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.row_toolbox_afgerond, viewGroup, false);
        return new ViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        String scoreText;
        ToDoItem toDoItem;
        // Rebuilds the whole filtered list for this one row; position must stay below the size the
        // last getItemCount returned.
        List<ToDoItem> toolboxItems = getToolboxItems();
        if (toolboxItems == null) {
            toDoItem = null;
        } else {
            toDoItem = toolboxItems.get(position);
        }
        // Rows whose Realm object is no longer valid are left showing the recycled view's old
        // content.
        if (toDoItem != null && toDoItem.isValid()) {
            View view = viewHolder.itemView;
            ((TextView) view.findViewById(R.id.toolboxTitle)).setText(toDoItem.getTitle());
            View view2 = viewHolder.itemView;
            TextView dateView = (TextView) view2.findViewById(R.id.toolboxDate);
            Toolbox dateToolbox = toDoItem.getToolbox();
            ToolboxResults dateResults = dateToolbox == null ? null : dateToolbox.getResults();
            // Prefers the date stored on the toolbox results and falls back to the to-do item's
            // own date when the toolbox, its results or that date is missing.
            Date date = dateResults == null ? null : dateResults.getDate();
            if (date == null) {
                date = toDoItem.getDate();
            }
            dateView.setText(this.dateFormatter.format(date));
            Number categoryIcon = CategoryIconResolver.INSTANCE.getCategoryIcon(toDoItem.getCategory());
            // The icon is set only when the resolver returns a resource id; otherwise a recycled
            // view keeps its previous image.
            if (categoryIcon != null) {
                ImageView imageView = (ImageView) viewHolder.itemView.findViewById(R.id.toolboxIcon);
                Context context = this.context;
                imageView.setImageDrawable(ResourcesCompat.getDrawable(context == null ? null : context.getResources(), categoryIcon.intValue(), null));
            }
            Toolbox toolbox = toDoItem.getToolbox();
            ToolboxResults results = toolbox == null ? null : toolbox.getResults();
            RealmList<ToolboxGivenAnswer> answers = results == null ? null : results.getAnswers();
            // Counts answers flagged correct; stays 0 when there are no results or no answer list.
            int size = 0;
            if (answers != null) {
                ArrayList<ToolboxGivenAnswer> correctAnswers = new ArrayList<>();
                for (ToolboxGivenAnswer answer : answers) {
                    if (answer.isCorrect()) {
                        correctAnswers.add(answer);
                    }
                }
                size = correctAnswers.size();
            }
            // Total given answers, read again through the same chain as above.
            int answerCount = 0;
            Toolbox countToolbox = toDoItem.getToolbox();
            ToolboxResults countResults = countToolbox == null ? null : countToolbox.getResults();
            RealmList<ToolboxGivenAnswer> countAnswers = countResults == null ? null : countResults.getAnswers();
            if (countAnswers != null) {
                answerCount = countAnswers.size();
            }
            View view3 = viewHolder.itemView;
            TextView textView = (TextView) view3.findViewById(R.id.toolboxScore);
            Context context = this.context;
            if (context == null) {
                scoreText = null;
            } else {
                // Example: five given answers of which three are correct fill the string with 3
                // and 5; with no answers both are 0.
                scoreText = context.getString(R.string.number_correct_answers, Integer.valueOf(size), Integer.valueOf(answerCount));
            }
            textView.setText(scoreText);
            // The listener gets the item, this adapter and the holder, replaced on every bind.
            viewHolder.itemView.setOnClickListener(new ToolboxItemClickListener(toDoItem, this, viewHolder));
        }
    }

    @Override
    public int getItemCount() {
        int reportedCount;
        List<ToDoItem> toolboxItems = getToolboxItems();
        int itemCount = 0;
        if (toolboxItems != null) {
            itemCount = toolboxItems.size();
        }
        // The callback gets 1 when a search has no results
        if (itemCount == 0 && this.searchText.length() > 0) {
            reportedCount = 1;
        } else if (itemCount != 0 || this.searchText.length() != 0) {
            reportedCount = itemCount;
        } else {
            reportedCount = 0;
        }
        this.callback.invoke(Integer.valueOf(reportedCount));
        return itemCount;
    }

    /**
     * Returns null when there is no user or no toolbox list, otherwise a new ArrayList; callers
     * treat null as zero rows.
     */
    public final List<ToDoItem> getToolboxItems() {
        RealmResults<ToDoItem> sortedResults;
        User currentUser = Model.INSTANCE.getCurrentUser();
        List<ToDoItem> result;
        if (currentUser == null) {
            result = null;
        } else {
            RealmList<ToDoItem> toolboxes = currentUser.getToolboxes();
            List<ToDoItem> list = null;
            if (toolboxes == null) {
                result = null;
            } else {
                RealmQuery<ToDoItem> query = toolboxes.where();
                if (query == null) {
                    result = null;
                } else {
                    // Keeps only toolbox items whose results are marked complete.
                    RealmQuery<ToDoItem> completeQuery = query.equalTo(this.completeQueryField, Boolean.TRUE);
                    if (completeQuery == null) {
                        result = null;
                    } else {
                        RealmResults<ToDoItem> results = completeQuery.findAll();
                        if (results == null) {
                            sortedResults = null;
                        } else {
                            // Newest date first, so row 0 is the most recent toolbox.
                            sortedResults = results.sort(ToDoItem.Companion.getDATE(), Sort.DESCENDING);
                        }
                        if (sortedResults == null) {
                            result = null;
                        } else {
                            // Copies the results into a plain list without null entries before the
                            // in-memory search filter.
                            Iterable<ToDoItem> items = CollectionsKt.filterNotNull(sortedResults);
                            if (items != null) {
                                ArrayList<ToDoItem> arrayList = new ArrayList<>();
                                for (ToDoItem item : items) {
                                    if (matchesSearch(item)) {
                                        arrayList.add(item);
                                    }
                                }
                                list = arrayList;
                            }
                            result = list;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true at the first text that contains the search text ignoring case: first the item's
     * own fields, then each content block, then each question and its possible answers.
     */
    private final boolean matchesSearch(ToDoItem toDoItem) {
        SearchMatcher matcher = new SearchMatcher();
        // Title, description, author and category of the to-do item itself.
        if (matcher.matches(toDoItem.getTitle()) || matcher.matches(toDoItem.getDescription()) || matcher.matches(toDoItem.getAuthor()) || matcher.matches(toDoItem.getCategory())) {
            return true;
        }
        Toolbox toolbox2 = toDoItem.getToolbox();
        if (toolbox2 != null) {
            Iterable<ContentBlock> blocks = toolbox2.getBlocks();
            if (blocks != null) {
                // Each block is tested on title, subtitle, text, then photo titles, then list
                // items, and the first hit ends the whole search.
                for (ContentBlock contentBlock : blocks) {
                    if (matcher.matches(contentBlock.getTitle()) || matcher.matches(contentBlock.getSubtitle())) {
                        return true;
                    }
                    TextBlock textBlock = contentBlock.getTextBlock();
                    if (matcher.matches(textBlock == null ? null : textBlock.getText())) {
                        return true;
                    }
                    int photoMatches = 0;
                    PhotosBlock photosBlock = contentBlock.getPhotosBlock();
                    Iterable<Photo> photos = photosBlock == null ? null : photosBlock.getPhotos();
                    if (photos != null) {
                        // Collects every matching photo title rather than stopping at the first,
                        // and only the count is then used.
                        ArrayList<Photo> list = new ArrayList<>();
                        for (Photo photo : photos) {
                            if (matcher.matches(photo.getTitle())) {
                                list.add(photo);
                            }
                        }
                        photoMatches = list.size();
                    }
                    if (photoMatches > 0) {
                        return true;
                    }
                    int itemMatches = 0;
                    ListBlock listBlock = contentBlock.getListBlock();
                    if (listBlock != null) {
                        Iterable<String> items = listBlock.getItems();
                        if (items != null) {
                            ArrayList<String> list = new ArrayList<>();
                            for (String listItem : items) {
                                if (matcher.matches(listItem)) {
                                    list.add(listItem);
                                }
                            }
                            itemMatches = list.size();
                        }
                    }
                    if (itemMatches > 0) {
                        return true;
                    }
                }
            }
        }
        Toolbox toolbox3 = toDoItem.getToolbox();
        if (toolbox3 != null) {
            Iterable<ToolboxQuestion> questions = toolbox3.getQuestions();
            if (questions != null) {
                for (ToolboxQuestion toolboxQuestion : questions) {
                    // A question matches through its title, or failing that through any possible
                    // answer text; when neither matches, continue skips the return below and moves
                    // to the next question.
                    if (!matcher.matches(toolboxQuestion.getTitle())) {
                        ArrayList<PossibleAnswer> matchingAnswers = new ArrayList<>();
                        for (PossibleAnswer possibleAnswer : toolboxQuestion.getPossibleAnswers()) {
                            if (matcher.matches(possibleAnswer.getText())) {
                                matchingAnswers.add(possibleAnswer);
                            }
                        }
                        if (matchingAnswers.isEmpty()) {
                            continue;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Read by SearchMatcher on every match call.
     */
    public final String getSearchText() {
        return this.searchText;
    }

    /**
     * Only stores the text; it must not be null, because getItemCount calls length() on it.
     */
    public final void filter(String str) {
        this.searchText = str;
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Inner class so it can read the enclosing adapter's search text; invoke wraps matches in a
     * boxed Boolean for Function1.
     */
    private final class SearchMatcher extends Lambda<Boolean> implements Function1<String, Boolean> {
        SearchMatcher() {
            super(1);
        }

        public final boolean matches(String str) {
            // Example: answer text "Veiligheidshelm" with search "HELM" gives true; a null text
            // gives false.
            return str != null ? StringsKt.contains(str, ToolboxAdapter.this.getSearchText(), true) : false;
        }

        @Override
        public Boolean invoke(String str) {
            return Boolean.valueOf(matches(str));
        }
    }
}
