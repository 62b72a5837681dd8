package nl.obdebex.android.ui.inspection.public_;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import kotlin.jvm.internal.Intrinsics;

import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.ToDoItem;
import nl.obdebex.android.model.objects.inspection.Inspection;
import nl.obdebex.android.model.objects.inspection.InspectionResults;
import nl.obdebex.android.ui.inspection.InspectionActivity;

/**
 * Click listener for a public inspection item. It starts an inspection if there
 * is no pending inspection, otherwise it shows an error dialog.
 */
final class InspectionClickListener implements View.OnClickListener {
    /**
     * May be null; the query then matches on a null id and the intent extra is null.
     */
    final ToDoItem item;
    final PublicInspectionsAdapter.InspectionViewHolder holder;

    InspectionClickListener(ToDoItem item, PublicInspectionsAdapter.InspectionViewHolder holder) {
        this.item = item;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        String inspectionIsUnsyncedKey = String.format(
                "%s.%s.%s",
                new Object[]{
                        ToDoItem.Companion.getINSPECTION(),
                        Inspection.Companion.getRESULTS(),
                        InspectionResults.Companion.getISMODIFIED(),
                }
        );

        String inspectionIsCompletedKey = String.format(
                "%s.%s.%s",
                new Object[]{
                        ToDoItem.Companion.getINSPECTION(),
                        Inspection.Companion.getRESULTS(),
                        InspectionResults.Companion.getISCOMPLETE(),
                }
        );

        // Stays null unless the query below finds at least one row, so null means the inspection
        // may be started.
        RealmResults<? extends ToDoItem> pendingInspections = null;
        Realm realm = Realm.getDefaultInstance();
        if (realm != null) {
            // Look for this public inspection being completed but still modified, and when found -> show Dialog
            RealmQuery<ToDoItem> itemQuery = realm.where(ToDoItem.class);
            if (itemQuery != null) {
                RealmQuery<ToDoItem> publicQuery = itemQuery.equalTo(ToDoItem.Companion.getPUBLIC(), true);
                if (publicQuery != null) {
                    // The chained equalTo calls are ANDed together: public, same id, complete and
                    // modified must all hold.
                    RealmQuery<? extends ToDoItem> sameItemQuery = publicQuery.equalTo(ToDoItem.Companion.getID(), item != null ? item.getId() : null);
                    if (sameItemQuery != null) {
                        RealmQuery<? extends ToDoItem> completedQuery = sameItemQuery.equalTo(inspectionIsCompletedKey, true);
                        if (completedQuery != null) {
                            RealmQuery<? extends ToDoItem> unsyncedQuery = completedQuery.equalTo(inspectionIsUnsyncedKey, true);
                            if (unsyncedQuery != null) {
                                RealmResults<? extends ToDoItem> results = unsyncedQuery.findAll();
                                if (results != null) {
                                    // An empty result counts as no pending inspection.
                                    pendingInspections = !results.isEmpty() ? results : null;
                                }
                            }
                        }
                    }
                }
            }
            // After closing, pendingInspections is only compared with null and never read, so the
            // closed Realm's results are not accessed.
            realm.close();
        }

        if (pendingInspections != null) {
            // Already have a pending inspection, show a dialog
            View rowView = holder.itemView;
            // The positive button has no listener, so it only dismisses the dialog, and the return
            // below keeps InspectionActivity from starting.
            new AlertDialog.Builder(rowView != null ? rowView.getContext() : null).setTitle(R.string.error_pending_inspection_title).setMessage(R.string.error_pending_inspection_message).setPositiveButton(
                    R.string.error_pending_inspection_positive, (DialogInterface.OnClickListener) null
            ).show();
            return;
        }

        View itemView = holder.itemView;
        // Throws IllegalStateException if the holder's view is null, before any intent is built.
        Intrinsics.checkExpressionValueIsNotNull(itemView, "holder.itemView");
        Context context = itemView.getContext();
        Intent intent = new Intent(context, InspectionActivity.class);
        // The item id is passed under the key "inspectionId"; a null item gives a null extra.
        intent.putExtra("inspectionId", item != null ? item.getId() : null);
        // Get the context from the view
        if (holder.itemView != null) {
            Context context1 = holder.itemView.getContext();
            if (context1 != null) {
                // Started from the row view's context, the same one that built the intent.
                context1.startActivity(intent);
            }
        }
    }
}
