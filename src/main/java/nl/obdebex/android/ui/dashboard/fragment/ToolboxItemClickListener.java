/*
 * Starts ToolboxActivity for a tapped row of a finished toolbox. The to-do item's id and
 * assignment id are passed as extras.
 */
package nl.obdebex.android.ui.dashboard.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import nl.obdebex.android.model.objects.ToDoItem;
import nl.obdebex.android.ui.toolbox.ToolboxActivity;

/**
 * Opens a finished toolbox from its row, the way the dashboard opens an open one.
 */
final class ToolboxItemClickListener implements View.OnClickListener {
    private final ToDoItem item;
    private final ToolboxAdapter adapter;
    private final ToolboxAdapter.ViewHolder holder;

    ToolboxItemClickListener(ToDoItem item, ToolboxAdapter adapter, ToolboxAdapter.ViewHolder holder) {
        this.item = item;
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        Context context = holder.itemView.getContext();
        Intent intent = new Intent(context, ToolboxActivity.class);
        // Both extras are needed, because to-do items have no primary key and items of several
        // assignments share one id. Only the pair picks out a single item.
        intent.putExtra("toolboxId", item.getId());
        intent.putExtra("assignId", item.getAssignId());
        context.startActivity(intent);
    }
}
