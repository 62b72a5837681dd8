/*
 * Shows the current user's completed workplace inspections as RecyclerView rows, narrowed by a
 * case-insensitive search text. getInspectionItems builds the row list: a Realm query over the
 * user's inspection to-do items keeps those whose nested completion flag is true, sorts them
 * newest first and drops any item that matchesSearch rejects. getItemCount and onBindViewHolder
 * each rebuild that list from scratch, so a bound position indexes the same list state that was
 * counted. filter only stores the text, and the rows change the next time the adapter counts or
 * binds. Each count is also passed to the callback, which lets a caller tell "nothing yet" apart
 * from "search found nothing".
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.Location;
import nl.obdebex.android.model.objects.Remark;
import nl.obdebex.android.model.objects.ToDoItem;
import nl.obdebex.android.model.objects.User;
import nl.obdebex.android.model.objects.inspection.Inspection;
import nl.obdebex.android.model.objects.inspection.InspectionCategory;
import nl.obdebex.android.model.objects.inspection.InspectionItem;
import nl.obdebex.android.model.objects.inspection.InspectionItemResult;
import nl.obdebex.android.model.objects.inspection.InspectionResults;
import nl.obdebex.android.repository.Model;
import nl.obdebex.android.icons.CategoryIconResolver;

public final class InspectionAdapter extends RecyclerView.Adapter<InspectionAdapter.ViewHolder> {

    private final Context context;
    /**
     * Receives the value worked out in getItemCount every time RecyclerView asks for the count,
     * which can be many times per layout pass.
     */
    private final Function1<Integer, Unit> callback;
    /**
     * Dotted Realm field path built once in the constructor and passed to equalTo in
     * getInspectionItems.
     */
    private final String completeQueryField;

    private final SimpleDateFormat dateFormat;
    /**
     * Current filter text; the empty string matches any non-null field, because a case-insensitive
     * contains with an empty needle is true, but an item whose searched fields are all null is
     * still left out.
     */
    private String searchText;

    public InspectionAdapter(final Context context, final Function1<? super Integer, Unit> callback) {
        this.context = context;
        // Narrows the wildcard type so invoke can be called with an Integer, which is the only
        // type getItemCount ever passes.
        this.callback = (Function1<Integer, Unit>) callback;

        // Realm field path of the completion flag in the inspection results
        String str = "%s.%s.%s";
        Object[] args = {ToDoItem.Companion.getINSPECTION(), Inspection.Companion.getRESULTS(), InspectionResults.Companion.getISCOMPLETE()};
        // Joins the three companion field names with dots into a path of the form "a.b.c",
        // reaching from the to-do item through its inspection results to the completion flag.
        String queryField = String.format(str, Arrays.copyOf(args, args.length));
        this.completeQueryField = queryField;
        this.searchText = "";
        this.dateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("nl-NL"));
    }

    public final Context getContext() {
        return this.context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params resolve.
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.row_werkplekinspectie_afgerond, viewGroup, false);
        return new ViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        ToDoItem toDoItem;
        // Runs the full query and filter again for this one row; position is expected to stay
        // below the size getItemCount last returned for the same data and search text.
        List<ToDoItem> inspectionItems = getInspectionItems();
        if (inspectionItems == null) {
            toDoItem = null;
        } else {
            toDoItem = inspectionItems.get(position);
        }
        // A Realm object that was deleted after the query is no longer valid; such a row is left
        // showing whatever the recycled view held before.
        if (toDoItem != null && toDoItem.isValid()) {
            View view = viewHolder.itemView;
            TextView textView = (TextView) view.findViewById(R.id.werkplekinspectieTitle);
            textView.setText(toDoItem.getTitle());
            View view2 = viewHolder.itemView;
            TextView textView2 = (TextView) view2.findViewById(R.id.werkplekinspectieSubtitle);
            // Subtitle reads "projectNumber - projectName"; with no inspection both slots format
            // as the text "null".
            String str = "%s - %s";
            String str2 = null;
            Object[] args = new Object[2];
            Inspection inspection2 = toDoItem.getInspection();
            args[0] = inspection2 == null ? null : inspection2.getProjectNumber();
            Inspection inspection3 = toDoItem.getInspection();
            if (inspection3 != null) {
                str2 = inspection3.getProjectName();
            }
            args[1] = str2;
            String str3 = String.format(str, Arrays.copyOf(args, 2));
            textView2.setText(str3);
            Number categoryIcon = CategoryIconResolver.INSTANCE.getCategoryIcon(toDoItem.getCategory());
            // The icon is set only when the resolver returns a resource id; otherwise a recycled
            // view keeps its previous image.
            if (categoryIcon != null) {
                ((ImageView) viewHolder.itemView.findViewById(R.id.werkplekinspectieIcon)).setImageDrawable(ResourcesCompat.getDrawable(this.context.getResources(), categoryIcon.intValue(), null));
            }
            // The listener gets the item, this adapter and the holder, and is replaced on every
            // bind so it always refers to the row's current item.
            viewHolder.itemView.setOnClickListener(new InspectionItemClickListener(toDoItem, this, viewHolder));
        }
    }

    @Override
    public int getItemCount() {
        int reportedCount;
        List<ToDoItem> inspectionItems = getInspectionItems();
        int itemCount = 0;
        if (inspectionItems != null) {
            itemCount = inspectionItems.size();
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
     * Returns null when there is no current user or no inspection list, otherwise a new ArrayList;
     * callers treat null as zero rows.
     */
    public final List<ToDoItem> getInspectionItems() {
        RealmResults<ToDoItem> sortedResults;
        User currentUser = Model.INSTANCE.getCurrentUser();
        List<ToDoItem> result;
        if (currentUser == null) {
            result = null;
        } else {
            RealmList<ToDoItem> inspections = currentUser.getInspections();
            List<ToDoItem> list = null;
            if (inspections == null) {
                result = null;
            } else {
                RealmQuery<ToDoItem> query = inspections.where();
                if (query == null) {
                    result = null;
                } else {
                    // Keeps only to-do items whose inspection results are marked complete, using
                    // the path built in the constructor.
                    RealmQuery<ToDoItem> completeQuery = query.equalTo(this.completeQueryField, Boolean.TRUE);
                    if (completeQuery == null) {
                        result = null;
                    } else {
                        RealmResults<ToDoItem> results = completeQuery.findAll();
                        if (results == null) {
                            sortedResults = null;
                        } else {
                            // Newest date first, so the most recently completed inspection is row
                            // 0.
                            sortedResults = results.sort(ToDoItem.Companion.getDATE(), Sort.DESCENDING);
                        }
                        if (sortedResults == null) {
                            result = null;
                        } else {
                            // Copies the results into a plain list without null entries before the
                            // search filter is applied.
                            Iterable<ToDoItem> items = CollectionsKt.filterNotNull(sortedResults);
                            if (items != null) {
                                ArrayList<ToDoItem> arrayList = new ArrayList<>();
                                for (ToDoItem item : items) {
                                    // The filter runs in memory over each completed item, not
                                    // inside the Realm query, so its cost grows with the number of
                                    // completed inspections.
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
     * Checks the item's text fields in a fixed order and returns true at the first one that
     * contains the search text ignoring case; a null field never matches, so the missing
     * inspection cases all fall through to false.
     */
    private final boolean matchesSearch(ToDoItem toDoItem) {
        String overallRemark;
        // The matcher reads searchText on each call, so the whole check uses the text as it stood
        // when this method started.
        SearchMatcher matcher = new SearchMatcher();
        if (matcher.matches(toDoItem.getTitle()) || matcher.matches(toDoItem.getDescription())) {
            return true;
        }
        Inspection inspection = toDoItem.getInspection();
        if (matcher.matches(inspection == null ? null : inspection.getProjectName())) {
            return true;
        }
        Inspection inspection2 = toDoItem.getInspection();
        if (matcher.matches(inspection2 == null ? null : inspection2.getProjectNumber())) {
            return true;
        }
        Inspection inspection3 = toDoItem.getInspection();
        if (matcher.matches(inspection3 == null ? null : inspection3.getCustomer())) {
            return true;
        }
        Inspection inspection4 = toDoItem.getInspection();
        if (matcher.matches(inspection4 == null ? null : inspection4.getActivity())) {
            return true;
        }
        Inspection inspection5 = toDoItem.getInspection();
        Iterable<InspectionCategory> categories = inspection5 == null ? null : inspection5.getCategories();
        // A category counts when any one of its item titles matches, the inner loop stopping at
        // the first match; one matching category is enough for the whole item.
        if (categories != null) {
            ArrayList<InspectionCategory> matchingCategories = new ArrayList<>();
            Iterator<InspectionCategory> categoryIterator = categories.iterator();
            while (categoryIterator.hasNext()) {
                InspectionCategory category = categoryIterator.next();
                RealmList<InspectionItem> items = category.getItems();
                boolean itemMatches = false;
                Iterator<InspectionItem> itemIterator = items.iterator();
                while (true) {
                    if (!itemIterator.hasNext()) {
                        break;
                    } else if (matcher.matches(itemIterator.next().getTitle())) {
                        itemMatches = true;
                        break;
                    }
                }
                if (itemMatches) {
                    matchingCategories.add(category);
                }
            }
            if (matchingCategories.size() > 0) {
                return true;
            }
        }
        // Overall remark text on the inspection results, reached through results and remark, each
        // of which may be null.
        Inspection inspection6 = toDoItem.getInspection();
        if (inspection6 == null) {
            overallRemark = null;
        } else {
            InspectionResults results = inspection6.getResults();
            if (results == null) {
                overallRemark = null;
            } else {
                Remark remarks = results.getRemarks();
                overallRemark = remarks == null ? null : remarks.getText();
            }
        }
        if (matcher.matches(overallRemark)) {
            return true;
        }
        Inspection inspection7 = toDoItem.getInspection();
        InspectionResults results1 = inspection7 == null ? null : inspection7.getResults();
        Iterable<InspectionItemResult> itemResults = results1 == null ? null : results1.getResults();
        // Remark text on each item result; a single matching remark makes the item match.
        if (itemResults != null) {
            ArrayList<InspectionItemResult> arrayList2 = new ArrayList<>();
            for (InspectionItemResult itemResult : itemResults) {
                Remark remark = itemResult.getRemark();
                if (matcher.matches(remark == null ? null : remark.getText())) {
                    arrayList2.add(itemResult);
                }
            }
            if (arrayList2.size() > 0) {
                return true;
            }
        }
        Inspection inspection8 = toDoItem.getInspection();
        InspectionResults results3 = inspection8 == null ? null : inspection8.getResults();
        // Weather type and external employees are plain strings on the results and are matched
        // like any other field.
        if (matcher.matches(results3 == null ? null : results3.getWeatherType())) {
            return true;
        }
        Inspection inspection9 = toDoItem.getInspection();
        InspectionResults results4 = inspection9 == null ? null : inspection9.getResults();
        if (matcher.matches(results4 == null ? null : results4.getExternalEmployees())) {
            return true;
        }
        // The location is checked field by field: name, street, zip code, city, then country.
        Inspection inspection10 = toDoItem.getInspection();
        Location location = inspection10 == null ? null : inspection10.getLocation();
        if (matcher.matches(location == null ? null : location.getName())) {
            return true;
        }
        Inspection inspection11 = toDoItem.getInspection();
        Location location3 = inspection11 == null ? null : inspection11.getLocation();
        if (matcher.matches(location3 == null ? null : location3.getStreet())) {
            return true;
        }
        Inspection inspection12 = toDoItem.getInspection();
        Location location5 = inspection12 == null ? null : inspection12.getLocation();
        if (matcher.matches(location5 == null ? null : location5.getZipCode())) {
            return true;
        }
        Inspection inspection13 = toDoItem.getInspection();
        Location location7 = inspection13 == null ? null : inspection13.getLocation();
        if (matcher.matches(location7 == null ? null : location7.getCity())) {
            return true;
        }
        Inspection inspection14 = toDoItem.getInspection();
        Location location9 = inspection14 == null ? null : inspection14.getLocation();
        if (matcher.matches(location9 == null ? null : location9.getCountry())) {
            return true;
        }
        return false;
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
     * boxed Boolean to satisfy Function1.
     */
    private final class SearchMatcher extends Lambda<Boolean> implements Function1<String, Boolean> {
        SearchMatcher() {
            super(1);
        }

        public final boolean matches(String str) {
            // Example: field "Utrecht Centraal" with search "utr" gives true; field null gives
            // false whatever the search.
            return str != null ? StringsKt.contains(str, InspectionAdapter.this.getSearchText(), true) : false;
        }

        @Override
        public Boolean invoke(String str) {
            return Boolean.valueOf(matches(str));
        }
    }

    public final String getSearchText() {
        return this.searchText;
    }
}
