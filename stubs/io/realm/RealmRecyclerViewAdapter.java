// In-memory stand-in for Realm's android-adapters, written for this project: a RecyclerView adapter
// over a managed RealmList or RealmResults that, with autoUpdate, redraws after every commit that
// changed its data while it is attached to a RecyclerView.
package io.realm;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {
    private final OrderedRealmCollection<T> data;
    private final boolean autoUpdate;
    /**
     * Every change redraws the whole list with notifyDataSetChanged here, unlike Realm's adapter,
     * which sends per-item range notifications.
     */
    private final RealmChangeListener<Object> listener = collection -> notifyDataSetChanged();

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.data = data;
        this.autoUpdate = autoUpdate;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (autoUpdate && data != null) {
            Realm.managed(((OrderedRealmCollectionImpl<?, ?>) data).realm()).addListener(data, listener);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (autoUpdate && data != null) {
            Realm.managed(((OrderedRealmCollectionImpl<?, ?>) data).realm()).removeListener(data, listener);
        }
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    /** Null when there is no data or the position lies past its end. */
    public T getItem(int index) {
        return data != null && index < data.size() ? data.get(index) : null;
    }
}
