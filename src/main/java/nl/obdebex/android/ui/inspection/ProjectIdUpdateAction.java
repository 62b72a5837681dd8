/*
 * Realm transaction that stores the project id returned by the project picker on the fragment's
 * inspection results and marks those results modified. The fragment runs it from onActivityResult
 * inside executeTransaction, so both writes commit together; the fragment's item is read when the
 * transaction runs, not when it is built.
 */
package nl.obdebex.android.ui.inspection;

import io.realm.Realm;

import nl.obdebex.android.model.objects.ToDoItem;
import nl.obdebex.android.model.objects.inspection.Inspection;
import nl.obdebex.android.model.objects.inspection.InspectionResults;

final class ProjectIdUpdateAction implements Realm.Transaction {
    final String projectId;
    final InspectionGeneralFragment fragment;

    ProjectIdUpdateAction(String projectId, InspectionGeneralFragment inspectionGeneralFragment) {
        this.projectId = projectId;
        this.fragment = inspectionGeneralFragment;
    }

    @Override
    public final void execute(Realm realm) {
        ToDoItem toDoItem = this.fragment.getToDoItem();
        if (toDoItem != null) {
            Inspection inspection = toDoItem.getInspection();
            if (inspection != null) {
                InspectionResults results = inspection.getResults();
                if (results != null) {
                    results.setProjectId(this.projectId);
                }
            }
        }
        // The modified flag is set in the same transaction as the id, as every edit in the
        // fragment does.
        ToDoItem toDoItem2 = this.fragment.getToDoItem();
        if (toDoItem2 != null) {
            Inspection inspection2 = toDoItem2.getInspection();
            if (inspection2 != null) {
                InspectionResults results2 = inspection2.getResults();
                if (results2 != null) {
                    results2.setModified(true);
                }
            }
        }
    }
}
