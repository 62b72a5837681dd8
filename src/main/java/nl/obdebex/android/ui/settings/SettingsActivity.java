/*
 * Shows the settings screen with an up button in the action bar, a logout action and a version
 * line. Tapping the logout action logs out through the shared model, closes the screen and then
 * shows a short confirmation toast. The home button also just closes the screen. Views are fetched
 * through a per-activity id cache.
 */
package nl.obdebex.android.ui.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.util.HashMap;

import nl.obdebex.android.R;
import nl.obdebex.android.base.SplashActivity;
import nl.obdebex.android.repository.Model;

public final class SettingsActivity extends SplashActivity implements View.OnClickListener {
    private HashMap viewCache;

    @Override
    public void onClick(View view) {
        // Compares by identity with the cached logout view, the only view this activity registers
        // itself on as click listener.
        if (view == (ActionSetting) findCachedView(R.id.logoutAction)) {
            Model.INSTANCE.logout(this);
            finish();
            Toast.makeText(this, R.string.logout_success, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.activity_title_settings);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ((ActionSetting) findCachedView(R.id.logoutAction)).setOnClickListener(this);
        TextView versionText = (TextView) findCachedView(R.id.versionText);
        // Fills the version string resource with the app name and two fixed values.
        versionText.setText(getString(R.string.appVersionText, getString(R.string.app_name), "release 1.6.4", 44));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Looks up a view by id once and caches it for later calls
    public View findCachedView(int id) {
        // The map is built on first use and keyed by the boxed view id.
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        // Only a miss calls findViewById, so lookups must come after setContentView, as they do in
        // onCreate.
        View view = (View) viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }
}
