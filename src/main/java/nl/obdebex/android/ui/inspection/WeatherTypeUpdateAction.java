/*
 * Realm transaction that turns a toggled weather button into the weather type string stored on an
 * inspection's results.
 */
package nl.obdebex.android.ui.inspection;

import android.widget.CompoundButton;

import io.realm.Realm;

import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.inspection.Inspection;
import nl.obdebex.android.model.objects.inspection.InspectionResults;

final class WeatherTypeUpdateAction implements Realm.Transaction {
    final CompoundButton button;
    final Inspection inspection;
    final WeatherToggleListener listener;

    WeatherTypeUpdateAction(Inspection inspection, WeatherToggleListener weatherToggleListener, CompoundButton compoundButton) {
        this.inspection = inspection;
        this.listener = weatherToggleListener;
        this.button = compoundButton;
    }

    @Override
    public final void execute(Realm realm) {
        InspectionResults results = this.inspection.getResults();
        if (results != null) {
            // The button is matched by identity against the fragment's cached toggle views in the
            // order sun, rain, snow, wind, lightning, ice; a button that matches none, or views
            // missing because the fragment has no view, store null. These are the strings onResume
            // maps back to the buttons.
            results.setWeatherType(this.button == this.listener.fragment.findViewCached(R.id.sunToggleButton) ? "sunny" : this.button == this.listener.fragment.findViewCached(R.id.rainToggleButton) ? "rain" : this.button == this.listener.fragment.findViewCached(R.id.snowToggleButton) ? "snow" : this.button == this.listener.fragment.findViewCached(R.id.windToggleButton) ? "storm" : this.button == this.listener.fragment.findViewCached(R.id.lightningToggleButton) ? "thunderstorm" : this.button == this.listener.fragment.findViewCached(R.id.iceToggleButton) ? "freezingRain" : null);
        }
    }
}
