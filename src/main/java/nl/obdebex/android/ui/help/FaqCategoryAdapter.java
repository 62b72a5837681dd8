/*
 * Shows every FAQ category except the one keyed "login" as a list of cards kept live from Realm,
 * and opens the tapped category in HelpCategoryActivity. The constructor opens a Realm, queries
 * the categories and subscribes to their changes. Each change stores the collection through
 * setCategories and redraws. getItemCount and onBindViewHolder read only that stored collection,
 * so nothing shows before the first emission. Detaching from the RecyclerView disposes the
 * subscription and closes the Realm, which leaves the stored collection tied to a closed Realm.
 */
package nl.obdebex.android.ui.help;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.rx.CollectionChange;

import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.help.FAQCategory;

public final class FaqCategoryAdapter extends RecyclerView.Adapter<FaqCategoryAdapter.CategoryViewHolder> {
    /**
     * Null until the first change emission, and replaced whole on each later one.
     */
    private RealmResults<FAQCategory> categories;
    private final Context context;
    /**
     * Opened in the constructor and closed only in onDetachedFromRecyclerView; the query results
     * stay usable only while it is open.
     */
    private Realm realm;
    private Disposable subscription;

    public FaqCategoryAdapter(Context context) {
        this.context = context;
        realm = Realm.getDefaultInstance();
        if (realm != null) {
            // The "login" category is left out here because LoginHelpActivity shows it on its own.
            RealmResults<FAQCategory> results = realm.where(FAQCategory.class)
                    .notEqualTo(FAQCategory.Companion.getID(), "login")
                    .findAll();
            if (results != null) {
                Observable<CollectionChange<RealmResults<FAQCategory>>> changes = results.asChangesetObservable();
                if (changes != null) {
                    // The subscription lives until the adapter leaves its list; each emission swaps
                    // in the collection and redraws everything.
                    subscription = changes.subscribe(change -> {
                        setCategories(change.getCollection());
                        notifyDataSetChanged();
                    });
                }
            }
        }
    }

    /** HelpActivity takes this adapter off its list when it is destroyed; the subscription and Realm end then. */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (subscription != null) {
            subscription.dispose();
        }
        if (realm != null) {
            realm.close();
        }
    }

    public final void setCategories(RealmResults<FAQCategory> categories) {
        this.categories = categories;
    }

    public final Context getContext() {
        return context;
    }

    @Override
    public int getItemCount() {
        RealmResults<FAQCategory> categories = this.categories;
        // A null or not-yet-loaded collection counts as empty, so the list draws no rows instead
        // of reading results that are not ready.
        if (categories != null && categories.isLoaded()) {
            return categories.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        RealmResults<FAQCategory> categories = this.categories;
        if (categories == null) {
            return;
        }
        FAQCategory category = categories.get(position);
        // If the object was deleted from Realm since the last redraw, the row is left as it is
        // rather than reading an invalid object.
        if (category == null || !category.isValid()) {
            return;
        }

        TextView title = (TextView) holder.itemView.findViewById(R.id.faqCategoryTitle);
        title.setText(category.getTitle());

        String background = category.getBackground();
        // Rows without a background URL load no image, and a recycled row's previous image is
        // cleared.
        if (background != null && background.length() > 0) {
            GlideUrl url = new GlideUrl(background.replace("http://", "https://"));
            Glide.with(context)
                    .load(url)
                    .into((ImageView) holder.itemView.findViewById(R.id.faqCategoryImage));
        } else {
            Glide.with(context).clear((ImageView) holder.itemView.findViewById(R.id.faqCategoryImage));
        }

        ((CardView) holder.itemView.findViewById(R.id.faqCategoryCard)).setOnClickListener(view -> {
            // The tapped category's id travels under the extra key HelpCategoryActivity reads, and
            // that screen looks the category up again in its own Realm.
            Intent intent = new Intent(holder.itemView.getContext(), HelpCategoryActivity.class);
            intent.putExtra(HelpCategoryActivity.Companion.getExtraKey(), category.getId());
            holder.itemView.getContext().startActivity(intent);
        });
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent but not attached to it, because RecyclerView attaches rows
        // itself.
        View view = LayoutInflater.from(context).inflate(R.layout.row_faq_category, parent, false);
        return new CategoryViewHolder(view);
    }

    /**
     * Holds only the row view; binding looks up the row's children by id each time.
     */
    public static final class CategoryViewHolder extends RecyclerView.ViewHolder {
        public CategoryViewHolder(View itemView) {
            super(itemView);
        }
    }
}
