package nl.obdebex.android.ui.inspection.public_;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import nl.obdebex.android.R;
import nl.obdebex.android.base.SplashActivity;
import nl.obdebex.android.model.objects.ToDoItem;
import nl.obdebex.android.model.objects.inspection.Inspection;
import nl.obdebex.android.model.objects.inspection.InspectionResults;
import nl.obdebex.android.repository.Model;

public final class PublicInspectionsActivity extends SplashActivity {
    /**
     * Maps layout ids to views and is created lazily by findViewCached. A null lookup is stored,
     * but because get then returns null it is looked up again next time.
     */
    private HashMap viewCache;
    // Opened in onCreate for the list; onDestroy removes its listener and closes it.
    private Realm realm;
    /**
     * Kept so that onDestroy removes the listener from the same results object it was added to.
     */
    private RealmResults<ToDoItem> publicInspections;
    /**
     * Removal needs the same listener instance that was added, which is why the adapted reference
     * is stored rather than rebuilt.
     */
    private RealmChangeListener<RealmResults<ToDoItem>> publicInspectionsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_public_inspections);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Local function object with arity 1, as set by super(1), that toggles visibility from the
        // current result size.
        final class InspectionsChangeListener extends Lambda<Unit> implements Function1<RealmResults<ToDoItem>, Unit> {
            /**
             * Callback for when the list of public inspections is changed.
             */
            final void onItemsChanged(RealmResults<ToDoItem> items) {
                Intrinsics.checkParameterIsNotNull(items, "items");

                RecyclerView recyclerView = (RecyclerView) findViewCached(R.id.recyclerView);
                Intrinsics.checkExpressionValueIsNotNull(recyclerView, "recyclerView");
                // Exactly one of the two views is visible: with 0 items the list is GONE and the
                // empty state VISIBLE; with 3 items it is the reverse.
                recyclerView.setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);

                LinearLayout emptyState = (LinearLayout) findViewCached(R.id.emptyState);
                Intrinsics.checkExpressionValueIsNotNull(emptyState, "emptyState");
                emptyState.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public Unit invoke(RealmResults<ToDoItem> items) {
                onItemsChanged(items);
                return Unit.INSTANCE;
            }

            InspectionsChangeListener() {
                super(1);
            }
        }

        final Function1<RealmResults<ToDoItem>, Unit> publicInspectionsChangedListener = new InspectionsChangeListener();

        // Dotted link path to the DATE field of the inspection results, used by isNull below.
        String publicInspectionsQueryKey = String.format(
                "%s.%s.%s",
                new Object[]{
                        ToDoItem.Companion.getINSPECTION(),
                        Inspection.Companion.getRESULTS(),
                        InspectionResults.Companion.getDATE(),
                }
        );

        Realm defaultRealm = Realm.getDefaultInstance();
        this.realm = defaultRealm;
        if (defaultRealm != null) {
            // Keeps items that are public and whose linked results date is null; the results stay
            // live while this Realm is open.
            RealmResults<ToDoItem> publicInspectionsResults = defaultRealm.where(ToDoItem.class)
                    .equalTo(ToDoItem.Companion.getPUBLIC(), true)
                    .isNull(publicInspectionsQueryKey)
                    .findAll();

            RecyclerView recyclerView = (RecyclerView) findViewCached(R.id.recyclerView);
            Intrinsics.checkExpressionValueIsNotNull(recyclerView, "recyclerView");
            Intrinsics.checkExpressionValueIsNotNull(publicInspectionsResults, "results");
            // The adapter gets the same results object, so rows and the visibility toggle follow
            // the same data.
            recyclerView.setAdapter(new PublicInspectionsAdapter(publicInspectionsResults));

            // The method reference adapts the Function1 into a RealmChangeListener.
            this.publicInspectionsListener = publicInspectionsChangedListener::invoke;
            publicInspectionsResults.addChangeListener(this.publicInspectionsListener);
            this.publicInspections = publicInspectionsResults;

            // Called once by hand so visibility is right before the first change notification
            // arrives.
            publicInspectionsChangedListener.invoke(publicInspectionsResults);
        }

        SwipeRefreshLayout refresher = (SwipeRefreshLayout) findViewCached(R.id.refresher);
        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                final class RefreshCallback extends Lambda<Unit> implements Function0<Unit> {
                    /** @inheritDoc */
                    public Unit invoke() {
                        invokeRefresh();
                        return Unit.INSTANCE;
                    }
                    final void invokeRefresh() {
                        // Posted to the UI thread so the view call runs there, whatever thread
                        // syncAll calls back on.
                        PublicInspectionsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                SwipeRefreshLayout refresher = (SwipeRefreshLayout) findViewCached(R.id.refresher);
                                Intrinsics.checkExpressionValueIsNotNull(refresher, "refresher");
                                // Stops the spinner only once syncAll invokes this callback.
                                refresher.setRefreshing(false);
                            }
                        });
                    }
                    RefreshCallback() {
                        super(0);
                    }
                }
                Model.INSTANCE.syncAll(new RefreshCallback());
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both fields are set only when the default instance was non-null, hence the null guards.
        if (publicInspections != null) {
            publicInspections.removeChangeListener(publicInspectionsListener);
        }
        if (realm != null) {
            realm.close();
        }
    }

    /** @inheritDoc */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item compares as null against home and falls through to the superclass.
        if (!Intrinsics.areEqual(item != null ? Integer.valueOf(item.getItemId()) : null, Integer.valueOf(android.R.id.home))) {
            return super.onOptionsItemSelected(item);
        }

        // Up closes this activity instead of navigating to a parent.
        finish();
        return true;
    }

    /**
     * Each id is resolved through findViewById at most once while the result is non-null.
     */
    public View findViewCached(int resId) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(Integer.valueOf(resId));
        if (view == null) {
            view = findViewById(resId);
            viewCache.put(Integer.valueOf(resId), view);
        }
        return view;
    }
}
