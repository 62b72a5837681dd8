package nl.obdebex.android.ui.inspection.public_;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

import kotlin.jvm.internal.Intrinsics;

import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.ToDoItem;

public final class PublicInspectionsAdapter extends RealmRecyclerViewAdapter<ToDoItem, PublicInspectionsAdapter
        .InspectionViewHolder> {
    public PublicInspectionsAdapter(RealmResults<ToDoItem> realmResults) {
        // Passing true turns on auto-update, so the list refreshes itself when the results change.
        super(realmResults, true);
        Intrinsics.checkParameterIsNotNull(realmResults, "data");
    }

    /** @inheritDoc */
    @Override
    public void onBindViewHolder(InspectionViewHolder holder, int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");

        // First grab the info we need
        ToDoItem item = getItem(position);

        View v = holder.itemView;

        // Update our title
        if (v != null) {
            TextView title = (TextView) v.findViewById(R.id.publicInspectionTitle);
            if (title != null) {
                title.setText(item != null ? item.getTitle() : null);
            }
        }

        // Update our subtitle
        if (v != null) {
            TextView author = (TextView) v.findViewById(R.id.publicInspectionAuthor);
            if (author != null) {
                author.setText(item != null ? item.getAuthor() : null);
            }
        }

        // Finally, update our padding
        if (v != null) {
            Context context;
            Resources resources;
            int dimensionPixelSize;
            if ((context = v.getContext()) != null && (resources = context.getResources()) != null) {
                // Row 0 gets list_padding_first as bottom padding; every other row, e.g. position
                // 4, gets list_padding_others.
                dimensionPixelSize = resources.getDimensionPixelSize(position
                        == 0 ? R.dimen.list_padding_first : R.dimen.list_padding_others);
            } else {
                dimensionPixelSize = 0;
            }
            // Only the bottom padding is set; it falls back to 0 when no resources are available.
            v.setPadding(0, 0, 0, dimensionPixelSize);
        }

        if (v != null) {
            Button button = (Button) v.findViewById(R.id.publicInspectionStart);
            if (button != null) {
                // A fresh listener on every bind keeps a recycled row pointing at its current
                // item, not the one it was first bound to.
                button.setOnClickListener(new InspectionClickListener(item, holder));
            }

        }
    }

    /** @inheritDoc */
    @Override
    public InspectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");

        // Inflate the view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.row_public_inspection, parent, false);

        Intrinsics.checkExpressionValueIsNotNull(view, "view");
        return new InspectionViewHolder(view);
    }

    /**
     * View holder for a single public inspection row.
     */
    public final class InspectionViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds no view references, so onBindViewHolder looks the row's views up by id on each
         * bind.
         */
        public InspectionViewHolder(View view) {
            super(view);
            Intrinsics.checkParameterIsNotNull(view, "itemView");
        }

    }
}
