/*
 * Function object handed to the weather button group: each call gets the toggled button and stores
 * the matching weather type. It runs WeatherTypeUpdateAction in a transaction on a freshly opened
 * default Realm and closes that instance afterwards.
 */
package nl.obdebex.android.ui.inspection;

import android.widget.CompoundButton;

import io.realm.Realm;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import nl.obdebex.android.model.objects.ToDoItem;
import nl.obdebex.android.model.objects.inspection.Inspection;

final class WeatherToggleListener extends Lambda implements Function1 {
    final InspectionGeneralFragment fragment;

    WeatherToggleListener(InspectionGeneralFragment inspectionGeneralFragment) {
        super(1);
        this.fragment = inspectionGeneralFragment;
    }

    @Override
    public Object invoke(Object compoundButton) {
        onWeatherToggled((CompoundButton) compoundButton);
        return Unit.INSTANCE;
    }

    public final void onWeatherToggled(CompoundButton compoundButton) {
        ToDoItem toDoItem = this.fragment.getToDoItem();
        if (toDoItem != null) {
            Inspection inspection = toDoItem.getInspection();
            // An invalid inspection, deleted or belonging to a closed Realm, is skipped so no
            // write is attempted on it.
            if (inspection != null && inspection.isValid()) {
                Realm defaultInstance = Realm.getDefaultInstance();
                if (defaultInstance != null) {
                    defaultInstance.executeTransaction(new WeatherTypeUpdateAction(inspection, this, compoundButton));
                    defaultInstance.close();
                }
            }
        }
    }
}
