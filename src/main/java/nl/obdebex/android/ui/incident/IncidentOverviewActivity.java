/*
 * Lists the incidents of the user held by Model, newest first, and opens one read-only when its
 * row is tapped. onCreate sorts the user's incident list by date into RealmResults and hands them,
 * together with a count callback, to IncidentAdapter. The adapter binds each row's type name,
 * state label and date. Each time the RecyclerView asks the adapter for its item count, the
 * callback shows or hides the empty-state image and text. The floating button opens
 * IncidentActivity with no extras, and onResume rebinds every row.
 */
package nl.obdebex.android.ui.incident;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import nl.obdebex.android.R;
import nl.obdebex.android.base.SplashActivity;
import nl.obdebex.android.model.objects.Incident;
import nl.obdebex.android.model.objects.IncidentType;
import nl.obdebex.android.model.objects.User;
import nl.obdebex.android.repository.Model;

/**
 * A component that handles known incidents of the currently set [User] and
 * lists them in a recycler view.
 *
 */
public final class IncidentOverviewActivity extends SplashActivity {

    /** A [RealmRecyclerViewAdapter] that displays and handles a collection of incidents. */
    public static final class IncidentAdapter extends RealmRecyclerViewAdapter<Incident, IncidentOverviewActivity.IncidentViewHolder> {
        /** a context used to inflate each view from. */
        private final Context context;
        /** a callback triggered with the item count whenever it is requested. */
        private final Function1<Integer, Unit> countCallback;
        /** formats incident dates for display. */
        private final SimpleDateFormat dateFormat;

        /** @return a context used to inflate each view from. */
        public final Context getContext() {
            return this.context;
        }

        @SuppressWarnings("unchecked")
        public IncidentAdapter(Context context, RealmResults<Incident> incidents, Function1<? super Integer, Unit> countCallback) {
            // Auto-update is on, so the list follows changes to the sorted results. incidents is
            // not null-checked, since onCreate passes null when there is no user or no incident
            // list.
            super(incidents, true);
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(countCallback, "countCallback");
            this.context = context;
            this.countCallback = (Function1<Integer, Unit>) countCallback;
            // The pattern gives the day without a leading zero, the full Dutch month name, a
            // four-digit year and the time on a 24-hour clock. One formatter is shared by all
            // rows.
            this.dateFormat = new SimpleDateFormat("d MMMM yyyy, HH:mm", Locale.forLanguageTag("nl-NL"));
        }

        @Override
        public void onBindViewHolder(final IncidentViewHolder holder, int position) {
            Intrinsics.checkParameterIsNotNull(holder, "holder");
            final Incident incident = getItem(position);
            if (incident != null) {

                CharSequence type = incident.getType();
                boolean hasType;
                // A null or empty type string counts as no type and gets the fixed no-type title.
                if (type != null && type.length() > 0) {
                    hasType = true;
                } else {
                    hasType = false;
                }

                if (hasType) {
                    // A fresh default Realm is opened for each bind and closed right after the
                    // synchronous transaction, so no Realm is held open between binds.
                    final Realm realm = Realm.getDefaultInstance();
                    if (realm != null) {
                        // Look up the type name to use as the row title.
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public final void execute(Realm transactionRealm) {
                                View itemView = holder.itemView;
                                if (itemView != null) {
                                    TextView title = (TextView)itemView.findViewById(R.id.incidentTitle);
                                    if (title != null) {
                                        // The type is stored as text and parsed to an int id: a
                                        // type of "3" finds the IncidentType with ID 3. A type
                                        // that is not a decimal integer makes parseInt throw
                                        // NumberFormatException. An unknown id sets the title to
                                        // null, which a TextView shows as empty.
                                        IncidentType incidentType = realm.where(IncidentType.class)
                                                .equalTo(IncidentType.Companion.getID(), Integer.parseInt(String.valueOf(incident.getType())))
                                                .findFirst();
                                        String name;
                                        if (incidentType != null) {
                                            name = incidentType.getName();
                                        } else {
                                            name = null;
                                        }
                                        title.setText(name);
                                    }
                                }
                            }
                        });
                        realm.close();
                    }
                } else {
                    View itemView = holder.itemView;
                    if (itemView != null) {
                        TextView title = (TextView)itemView.findViewById(R.id.incidentTitle);
                        if (title != null) {
                            title.setText(context.getString(R.string.incident_overview_item_title_no_type));
                        }
                    }
                }

                View itemView = holder.itemView;
                String state;
                if (itemView != null) {
                    TextView stateText = (TextView)itemView.findViewById(R.id.incidentState);
                    if (stateText != null) {
                        state = incident.getState();
                        String stateLabel;
                        // Intrinsics.areEqual is null-safe, so a null state, or any value other
                        // than the three known constants, gives an empty label instead of an
                        // exception.
                        if (Intrinsics.areEqual(state, Incident.Companion.getSTATE_RECEIVED())) {
                            stateLabel = context.getString(R.string.state_received);
                        } else if (Intrinsics.areEqual(state, Incident.Companion.getSTATE_MODIFIED())) {
                            stateLabel = context.getString(R.string.state_modified);
                        } else if (Intrinsics.areEqual(state, Incident.Companion.getSTATE_FAILED())) {
                            stateLabel = context.getString(R.string.state_failed);
                        } else {
                            stateLabel = "";
                        }

                        stateText.setText(stateLabel);
                    }
                }

                itemView = holder.itemView;
                if (itemView != null) {
                    TextView date = (TextView)itemView.findViewById(R.id.incidentDate);
                    if (date != null) {
                        // The incident's date is formatted with the shared Dutch formatter built
                        // in the constructor.
                        date.setText(this.dateFormat.format(incident.getDate()));
                    }
                }

                itemView = holder.itemView;
                if (itemView != null) {
                    // Open the incident read-only.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            // The tapped incident is handed over through the shared Model instead
                            // of as an intent extra, and IncidentActivity is started with
                            // "intent_read_only" set to true.
                            Model.INSTANCE.setCurrentIncident(incident);
                            final Intent intent = new Intent(getContext(), IncidentActivity.class);
                            intent.putExtra("intent_read_only", true);
                            getContext().startActivity(intent);
                        }
                    });
                }
            }
        }

        @Override
        public IncidentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkParameterIsNotNull(parent, "parent");
            // Rows are inflated from the adapter's stored context rather than the parent's, with
            // attachToRoot false because RecyclerView attaches rows itself.
            View view = LayoutInflater.from(this.context).inflate(R.layout.row_incident, parent, false);
            Intrinsics.checkExpressionValueIsNotNull(view, "view");
            return new IncidentViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Each call reports the count to countCallback before returning it, so the empty state
            // is refreshed whenever RecyclerView asks for the count. With null results the
            // superclass counts 0, which shows the empty state.
            int itemCount = super.getItemCount();
            countCallback.invoke(itemCount);
            return itemCount;
        }
    }



    /**
     * This is a plain holder; row views are looked up by id inside onBindViewHolder instead of
     * being cached here.
     */
    public static final class IncidentViewHolder extends RecyclerView.ViewHolder {
        public IncidentViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
        }
    }


    /** an adapter showing the incidents of the current user. */
    private IncidentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_incident_overview);

        // The toolbar must be installed as the support action bar first so that
        // getSupportActionBar below returns it.
        setSupportActionBar((Toolbar)findCachedView(R.id.toolbar));
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
            supportActionBar.setDisplayHomeAsUpEnabled(true);

        ((FloatingActionButton)findCachedView(R.id.addIncidentButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // No extras are added here, unlike the row click, so IncidentActivity starts
                // without the read-only flag.
                Intent intent = new Intent(IncidentOverviewActivity.this, IncidentActivity.class);
                IncidentOverviewActivity.this.startActivity(intent);
            }
        });

        // Without a user or incidents the adapter gets no data.
        RealmResults<Incident> results;
        User user = Model.INSTANCE.getCurrentUser();
        RealmList<Incident> incidents;
        if (user != null && (incidents = user.getIncidents()) != null) {
            // The list is re-sorted into RealmResults by DATE descending, so the newest incident
            // comes first.
            results = incidents.sort(Incident.Companion.getDATE(), Sort.DESCENDING);
        } else {
            results = null;
        }

        // This function object is passed as countCallback. invoke unwraps the boxed count, and
        // updateEmptyState uses it to toggle the two empty-state views.
        final class CountChangeHandler extends Lambda implements Function1 {

            CountChangeHandler() {
                super(1);
            }

            /** Shows the empty state only when there are no incidents. */
            public final void updateEmptyState(int count) {
                // The empty image and text are shown only for a count of zero.
                if (count > 0) {
                    // The views are fetched through findCachedView, so after the first call each
                    // toggle needs only a map lookup.
                    ImageView emptyImage = (ImageView)IncidentOverviewActivity.this.findCachedView(R.id.emptyIncidentsImage);
                    if (emptyImage != null) {
                        emptyImage.setVisibility(View.GONE);
                    }
                    TextView emptyText = (TextView)IncidentOverviewActivity.this.findCachedView(R.id.emptyIncidentsText);
                    if (emptyText != null) {
                        emptyText.setVisibility(View.GONE);
                    }
                } else {
                    ImageView emptyImage = (ImageView)IncidentOverviewActivity.this.findCachedView(R.id.emptyIncidentsImage);
                    if (emptyImage != null) {
                        emptyImage.setVisibility(View.VISIBLE);
                    }
                    TextView emptyText = (TextView)IncidentOverviewActivity.this.findCachedView(R.id.emptyIncidentsText);
                    if (emptyText != null) {
                        emptyText.setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public Object invoke(Object o) {
                updateEmptyState(((Number)o).intValue());
                return Unit.INSTANCE;
            }


        }
        CountChangeHandler countChangeHandler = new CountChangeHandler();
        // The activity is passed as the adapter's context, which the adapter uses to inflate rows,
        // read strings and start IncidentActivity.
        adapter = new IncidentAdapter(this, results, countChangeHandler);

        RecyclerView incidentRecyclerView = (RecyclerView)findCachedView(R.id.incidentRecyclerView);
        Intrinsics.checkExpressionValueIsNotNull(incidentRecyclerView, "incidentRecyclerView");
        // A vertical linear layout shows one incident row per line.
        incidentRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        Intrinsics.checkExpressionValueIsNotNull(incidentRecyclerView, "incidentRecyclerView");
        incidentRecyclerView.setAdapter(adapter);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer itemId;
        boolean handled;
        if (item != null) {
            itemId = item.getItemId();
        } else {
            itemId = null;
        }

        // Only the up button finishes the activity; a null item or any other id goes to the
        // superclass.
        if (itemId == null || itemId != android.R.id.home) {
            handled = super.onOptionsItemSelected(item);
            return handled;
        } else {
            this.finish();
            handled = true;
            return handled;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        RecyclerView.Adapter currentAdapter = this.adapter;
        if (currentAdapter != null) {
            // This forces every visible row to rebind when the screen returns. The type lookup,
            // state label and date are recomputed, and the count is reported to the empty state
            // again.
            currentAdapter.notifyDataSetChanged();
        }

    }

    private HashMap viewCache;
    @SuppressWarnings("unchecked")
    public View findCachedView(int i) {
        // The map is created on first use. An id for which findViewById returned null is looked up
        // again on each call, because the stored null reads back as a miss.
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(i);
        if (view == null) {
            view = findViewById(i);
            viewCache.put(i, view);
        }
        return view;
    }


}
