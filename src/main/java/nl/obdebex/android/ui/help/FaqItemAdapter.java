/*
 * Lists the questions and answers of one FAQ category, found by id, and keeps them current from
 * Realm. The constructor opens a Realm, takes the first category with the given id and subscribes
 * to changes in its item list. Each emission stores the list through setItems and redraws. If no
 * category matches, no subscription is made and the list stays empty. Detaching from the
 * RecyclerView disposes the subscription and closes the Realm.
 */
package nl.obdebex.android.ui.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.rx.CollectionChange;

import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.help.FAQCategory;
import nl.obdebex.android.model.objects.help.FAQItem;

public final class FaqItemAdapter extends RecyclerView.Adapter<FaqItemAdapter.FaqItemViewHolder> {
    /**
     * Null until the first emission, so the count stays 0 until then.
     */
    private RealmList<FAQItem> items;
    private final Context context;
    private final String categoryId;
    private Realm realm;
    private Disposable subscription;

    public FaqItemAdapter(Context context, String categoryId) {
        this.context = context;
        this.categoryId = categoryId;
        // This Realm backs the item list, so it must stay open for as long as rows are bound.
        realm = Realm.getDefaultInstance();
        if (realm != null) {
            FAQCategory category = realm.where(FAQCategory.class)
                    .equalTo(FAQCategory.Companion.getID(), categoryId)
                    .findFirst();
            if (category != null) {
                RealmList<FAQItem> categoryItems = category.getItems();
                if (categoryItems != null) {
                    Observable<CollectionChange<RealmList<FAQItem>>> changes = categoryItems.asChangesetObservable();
                    if (changes != null) {
                        // Each emission replaces the whole list and redraws all rows; the
                        // subscription lives until the adapter leaves its list.
                        subscription = changes.subscribe(change -> {
                            setItems(change.getCollection());
                            notifyDataSetChanged();
                        });
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        RealmList<FAQItem> items = this.items;
        // A null or unloaded list counts as empty.
        if (items != null && items.isLoaded()) {
            return items.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(FaqItemViewHolder holder, int position) {
        RealmList<FAQItem> items = this.items;
        if (items == null) {
            return;
        }
        FAQItem item = items.get(position);
        // An invalid item, such as one deleted after the last redraw, leaves the recycled row's
        // previous text in place.
        if (item != null && item.isValid()) {
            TextView question = (TextView) holder.itemView.findViewById(R.id.faqQuestion);
            question.setText(item.getQuestion());
            TextView answer = (TextView) holder.itemView.findViewById(R.id.faqAnswer);
            answer.setText(item.getAnswer());
        }
    }

    /** The screen takes this adapter off its list when it is destroyed; the subscription and Realm end then. */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (subscription != null) {
            subscription.dispose();
        }
        if (realm != null) {
            realm.close();
        }
    }

    @Override
    public FaqItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row inflates row_faq_item, which holds both the question view and the answer view.
        View view = LayoutInflater.from(context).inflate(R.layout.row_faq_item, parent, false);
        return new FaqItemViewHolder(view);
    }

    /**
     * Called from the change subscription; setting a list here does not redraw on its own.
     */
    public final void setItems(RealmList<FAQItem> items) {
        this.items = items;
    }

    public static final class FaqItemViewHolder extends RecyclerView.ViewHolder {
        public FaqItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
