/*
 * Shows the FAQ items of the category with id "login", the one the category list leaves out. It
 * reuses the single-category layout with a fixed title and an up button. The adapter's
 * subscription and Realm end when onDestroy detaches it.
 */
package nl.obdebex.android.ui.help;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import nl.obdebex.android.R;
import nl.obdebex.android.base.UpdateCheckActivity;

public final class LoginHelpActivity extends UpdateCheckActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_category);

        setTitle(R.string.activity_title_login_help);

        RecyclerView questionList = (RecyclerView) findViewById(R.id.questionList);
        // The id is fixed, so no intent extra is read; if no "login" category exists, the list
        // stays empty.
        questionList.setAdapter(new FaqItemAdapter(this, "login"));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Taken off the list, the adapter ends its subscription and its Realm.
        ((RecyclerView) findViewById(R.id.questionList)).setAdapter(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only finishes this screen.
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
