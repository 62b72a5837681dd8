/*
 * Starts InspectionActivity for a tapped row of a finished inspection. The to-do item's id is
 * passed as the "inspectionId" extra.
 */
package nl.obdebex.android.ui.dashboard.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import nl.obdebex.android.model.objects.ToDoItem;
import nl.obdebex.android.ui.inspection.InspectionActivity;

/**
 * Opens a finished inspection from its row, the way the dashboard opens an open one.
 */
final class InspectionItemClickListener implements View.OnClickListener {
    private final ToDoItem item;
    private final InspectionAdapter adapter;
    private final InspectionAdapter.ViewHolder holder;

    InspectionItemClickListener(ToDoItem item, InspectionAdapter adapter, InspectionAdapter.ViewHolder holder) {
        this.item = item;
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // The screen is started from the row view's own context, so the listener needs no activity
        // reference.
        Context context = holder.itemView.getContext();
        Intent intent = new Intent(context, InspectionActivity.class);
        // Only the id travels. EmployeePickerActivity reads this same extra name to find the to-do
        // item again in Realm.
        intent.putExtra("inspectionId", item.getId());
        context.startActivity(intent);
    }
}
