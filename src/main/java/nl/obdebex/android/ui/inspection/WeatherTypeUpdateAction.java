package nl.obdebex.android.ui.inspection;

import android.widget.CompoundButton;
import android.widget.ToggleButton;

import io.realm.Realm;

import kotlin.jvm.internal.Intrinsics;

import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.inspection.Inspection;
import nl.obdebex.android.model.objects.inspection.InspectionResults;

/**
 * Translates the toggled button into its stored weather key, the same keys onResume reads back. A
 * button that matches none of the six stores null.
 */
final class WeatherTypeUpdateAction implements Realm.Transaction {
    final CompoundButton val$button;
    final Inspection val$inspection;
    final WeatherToggleListener val$listener;

    WeatherTypeUpdateAction(Inspection inspection, WeatherToggleListener weatherToggleListener, CompoundButton compoundButton) {
        this.val$inspection = inspection;
        this.val$listener = weatherToggleListener;
        this.val$button = compoundButton;
    }

    @Override
    public final void execute(Realm realm) {
        InspectionResults results = this.val$inspection.getResults();
        if (results != null) {
            // Buttons are matched by identity against the fragment's cached views; if the view
            // cache has been cleared, nothing matches and null is stored.
            results.setWeatherType(Intrinsics.areEqual(this.val$button, (ToggleButton) this.val$listener.fragment.findViewCached(R.id.sunToggleButton)) ? "sunny" : Intrinsics.areEqual(this.val$button, (ToggleButton) this.val$listener.fragment.findViewCached(R.id.rainToggleButton)) ? "rain" : Intrinsics.areEqual(this.val$button, (ToggleButton) this.val$listener.fragment.findViewCached(R.id.snowToggleButton)) ? "snow" : Intrinsics.areEqual(this.val$button, (ToggleButton) this.val$listener.fragment.findViewCached(R.id.windToggleButton)) ? "storm" : Intrinsics.areEqual(this.val$button, (ToggleButton) this.val$listener.fragment.findViewCached(R.id.lightningToggleButton)) ? "thunderstorm" : Intrinsics.areEqual(this.val$button, (ToggleButton) this.val$listener.fragment.findViewCached(R.id.iceToggleButton)) ? "freezingRain" : null);
        }
    }
}
