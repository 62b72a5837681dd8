/*
 * Shows one FAQ category's questions, chosen by the id passed under the key its Companion exposes.
 * onCreate reads the id, looks the category up in its own Realm to set the title, and hands the id
 * to a FaqItemAdapter, which opens a separate Realm for the items. A missing id or an unmatched
 * category leaves the list without an adapter and the title unset. onDestroy detaches the adapter
 * before closing this activity's Realm.
 */
package nl.obdebex.android.ui.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;

import nl.obdebex.android.R;
import nl.obdebex.android.base.SplashActivity;
import nl.obdebex.android.model.objects.help.FAQCategory;

public final class HelpCategoryActivity extends SplashActivity {
    public static final Companion Companion = new Companion();
    private static String EXTRA_FAQ_CATEGORY = "FAQ_CATEGORY";

    private FAQCategory category;
    /**
     * Opened only when an id arrives; the null check in onDestroy covers the case where it was
     * never opened.
     */
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_category);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        if (intent != null) {
            String id = intent.getStringExtra(EXTRA_FAQ_CATEGORY);
            if (id != null) {
                realm = Realm.getDefaultInstance();
                if (realm != null) {
                    category = realm.where(FAQCategory.class)
                            .equalTo(FAQCategory.Companion.getID(), id)
                            .findFirst();
                }
            }
        }

        FAQCategory category = this.category;
        if (category != null) {
            RecyclerView questionList = (RecyclerView) findViewById(R.id.questionList);
            // The adapter gets only the id and does its own lookup, so this activity's Realm
            // serves just the title.
            questionList.setAdapter(new FaqItemAdapter(this, category.getId()));
            setTitle(category.getTitle());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Taken off the list, the adapter ends its subscription and its Realm.
        ((RecyclerView) findViewById(R.id.questionList)).setAdapter(null);
        if (realm != null) {
            realm.close();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause, including a switch to another app, finishes the activity, so this screen
        // never outlives being left.
        finish();
    }

    public static final class Companion {
        private Companion() {}

        /**
         * FaqCategoryAdapter uses this key when it starts this screen.
         */
        public final String getExtraKey() {
            return EXTRA_FAQ_CATEGORY;
        }
    }
}
