/*
 * Help screen that lists FAQ categories. It puts a FaqCategoryAdapter in its list and shows an up
 * button, and on destroy it detaches the adapter so the adapter's Realm work ends.
 */
package nl.obdebex.android.ui.help;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import nl.obdebex.android.R;
import nl.obdebex.android.base.SplashActivity;

public final class HelpActivity extends SplashActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        setTitle(R.string.activity_title_help);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView helpList = (RecyclerView) findViewById(R.id.helpList);
        // Declares that the list's own size does not depend on its contents, so adapter updates
        // can skip a full relayout.
        helpList.setHasFixedSize(true);
        helpList.setAdapter(new FaqCategoryAdapter(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Taken off the list, the adapter ends its subscription and its Realm.
        ((RecyclerView) findViewById(R.id.helpList)).setAdapter(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes this screen; it does not navigate to a parent screen.
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
