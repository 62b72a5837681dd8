/*
 * Shows a list of incident causes or incident types from the default Realm and returns the id of
 * the row the user taps to the activity that started it. onCreate reads the "option" extra to
 * decide which list to build. It wraps the query results in one of two auto-updating adapters and
 * gives each adapter a function object that calls setResultAndFinish. A tap goes from a row's
 * click listener, through the adapter's onClick function, to setResultAndFinish, which puts the
 * chosen id and the echoed "option" string in the result intent and finishes. The two Realm
 * instances opened in onCreate are kept in fields and closed in onDestroy.
 */
package nl.obdebex.android.ui.incident;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import nl.obdebex.android.R;
import nl.obdebex.android.base.SplashActivity;
import nl.obdebex.android.model.objects.Incident;
import nl.obdebex.android.model.objects.IncidentCause;
import nl.obdebex.android.model.objects.IncidentType;

/**
 * Component to show pickable options for incident fields, including cause and
 * type.
 */
public final class IncidentChooseActivity extends SplashActivity {
    /** The companion instance of {@link IncidentChooseActivity}. */
    public static final Companion companion = new Companion();

    /** The currently selected {@link Incident}. */
    private Incident incident;

    /** @property isCauseOption true when picking a cause. */
    private boolean isCauseOption;
    /** @property isTypeOption true when picking a type. */
    private boolean isTypeOption;

    /** The Realm instances behind incident and the option list; closed in onDestroy. */
    private Realm incidentRealm;
    /**
     * This field is assigned only in the "cause" or "type" branch and stays null otherwise, which
     * is why onDestroy checks it before closing.
     */
    private Realm optionRealm;

    /** Returns the selected option to the caller, then finishes the activity. */
    private void setResultAndFinish(Integer optionId) {
        // A null id skips the result intent, so finish() ends the activity without setResult and
        // the caller receives the default canceled result.
        if (optionId != null) {
            int id = optionId;
            // Both lists return their id under the same "option_selected" key, so echoing "option"
            // lets the caller tell a cause id from a type id.
            Intent intent = new Intent();
            intent.putExtra("option_selected", id);
            intent.putExtra("option", getIntent().getStringExtra("option"));
            setResult(RESULT_OK, intent);
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_incident_picker);
        // The up button is drawn with a close icon, and onOptionsItemSelected finishes on it
        // without setting a result.
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
            supportActionBar.setDisplayHomeAsUpEnabled(true);

        ActionBar supportActionBar2 = getSupportActionBar();
        if (supportActionBar2 != null)
            supportActionBar2.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);

        // Get the incident ID to attach cause or type to.
        long incidentId = getIntent().getLongExtra("incident_id", -1L);
        // The default of -1 means a missing extra skips the query and leaves incident null, while
        // any id of 0 or more is looked up.
        if (incidentId >= 0) {
            // The Realm is kept in incidentRealm rather than closed here because the Incident
            // found below is a live object that can only be read while its Realm stays open.
            Realm realm = incidentRealm = Realm.getDefaultInstance();
            if (realm != null)
                incident = realm.where(Incident.class).equalTo(Incident.Companion.getID(), incidentId).findFirst();
        }

        // Show different options based on option type.
        String option = getIntent().getStringExtra("option");
        // A missing "option", or any value other than "cause" or "type", builds no adapter and
        // leaves the list empty. Both flags then stay false, so the title falls back to the cause
        // text.
        if (option != null) {
            switch (option) {
                case "cause":
                    isCauseOption = true;

                    optionRealm = Realm.getDefaultInstance();
                    if (optionRealm != null) {
                        // findCachedView stores the lookup by id, so later calls for the same view
                        // skip findViewById.
                        RecyclerView recyclerView = (RecyclerView)findCachedView(R.id.incidentOptionView);
                        Intrinsics.checkExpressionValueIsNotNull(recyclerView, "incidentOptionView");
                        // Every IncidentCause row is listed in Realm's stored order, with no
                        // filter or sort.
                        RealmResults results = optionRealm.where(IncidentCause.class).findAll();
                        Intrinsics.checkExpressionValueIsNotNull(results, "it.where(IncidentCause::class.java).findAll()");
                        // This is a Kotlin-style function object. invoke casts its argument to
                        // IncidentCause, hands the cause's id to setResultAndFinish, and returns
                        // Unit.INSTANCE as the Function1 contract requires.
                        final class CauseClickHandler extends Lambda implements Function1 {

                            CauseClickHandler() {
                                // The 1 passed to Lambda is the arity, matching the single
                                // argument of invoke.
                                super(1);
                            }

                            public final void selectCause(IncidentCause incidentCause) {
                                Intrinsics.checkParameterIsNotNull(incidentCause, "incidentCause");
                                IncidentChooseActivity.this.setResultAndFinish(incidentCause.getId());
                            }


                            @Override
                            public Object invoke(Object o) {
                                selectCause((IncidentCause) o);
                                return Unit.INSTANCE;
                            }
                        };
                        CauseClickHandler causeClickHandler = new CauseClickHandler();
                        IncidentCauseAdapter incidentCauseAdapter = new IncidentCauseAdapter(results, causeClickHandler);
                        recyclerView.setAdapter(incidentCauseAdapter);
                    }
                    break;
                // Same flow as the cause case, but over IncidentType rows.
                case "type":
                    isTypeOption = true;
                    optionRealm = Realm.getDefaultInstance();
                    if (optionRealm != null) {
                        RecyclerView recyclerView = (RecyclerView)findCachedView(R.id.incidentOptionView);
                        Intrinsics.checkExpressionValueIsNotNull(recyclerView, "incidentOptionView");
                        RealmResults results = optionRealm.where(IncidentType.class).findAll();
                        Intrinsics.checkExpressionValueIsNotNull(results, "it.where(IncidentType::class.java).findAll()");
                        final class TypeClickHandler extends Lambda implements Function1 {

                            TypeClickHandler() {
                                super(1);
                            }

                            public final void selectType(IncidentType incidentType) {
                                Intrinsics.checkParameterIsNotNull(incidentType, "incidentType");
                                IncidentChooseActivity.this.setResultAndFinish(incidentType.getId());
                            }


                            @Override
                            public Object invoke(Object o) {
                                selectType((IncidentType) o);
                                return Unit.INSTANCE;
                            }
                        };
                        TypeClickHandler typeClickHandler = new TypeClickHandler();
                        IncidentTypeAdapter incidentTypeAdapter = new IncidentTypeAdapter(results, typeClickHandler);
                        recyclerView.setAdapter(incidentTypeAdapter);
                    }
                    break;
            }
        }

        // Show different title based on option type.
        setTitle(getString((isTypeOption) ? R.string.incident_choose_type : R.string.incident_choose_cause));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Realms are closed only here, after which the managed objects they returned can no
        // longer be read. Either field may be null if its branch never ran.
        if (optionRealm != null)
            optionRealm.close();
        if (incidentRealm != null)
            incidentRealm.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer itemId;
        boolean handled;
        // A null item is treated like any item other than home and is passed to the superclass.
        if (item != null) {
            itemId = item.getItemId();
        } else {
            itemId = null;
        }
        // Only the up/close button is handled here; it finishes without a result, so the caller
        // sees a cancel just as with the back key.
        if (itemId == null || itemId != android.R.id.home) {
            handled = super.onOptionsItemSelected(item);
        } else {
            finish();
            handled = true;
        }
        return handled;
    }

    /** Lists the incident causes that can be picked. */
    public final class IncidentCauseAdapter extends RealmRecyclerViewAdapter<IncidentCause, IncidentChooseActivity.OptionViewHolder> {
        private final RealmResults<IncidentCause> dataSource;
        private final Function1<IncidentCause, Unit> onClick;

        /**
         * This getter is exposed so that CauseClickListener, which holds only the adapter, can
         * reach the callback at click time.
         */
        public final Function1<IncidentCause, Unit> getOnClick() {
            return this.onClick;
        }

        @Override
       public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkParameterIsNotNull(parent, "parent");
            // Rows are inflated with attachToRoot false because RecyclerView attaches each
            // holder's view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_incident_option, parent, false);
            Intrinsics.checkExpressionValueIsNotNull(view, "view");
            return new OptionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(IncidentChooseActivity.OptionViewHolder holder, int position) {
            Intrinsics.checkParameterIsNotNull(holder, "holder");
            // getItem can return null, for example when the results are no longer valid; in that
            // case the row is left as it was.
            IncidentCause cause = getItem(position);
            if (cause != null) {
                View itemView = holder.itemView;
                if (itemView != null) {
                    TextView textView = itemView.findViewById(R.id.incidentOptionName);
                    if (textView != null) {
                        textView.setText(cause.getName());
                    }
                }

                if (itemView != null) {
                    // A new listener is set on every bind and replaces the one from the view's
                    // previous row, so a recycled view always reports the cause it now shows.
                    itemView.setOnClickListener(new CauseClickListener(cause, this, holder));
                }
            }
        }

        @SuppressWarnings("unchecked")
        public IncidentCauseAdapter(RealmResults<IncidentCause> data, Function1<? super IncidentCause, Unit> onClick) {
            // Passing true turns on auto-update: the adapter listens to the RealmResults and
            // refreshes rows when causes are added, changed or removed.
            super(data, true);
            Intrinsics.checkParameterIsNotNull(data, "data");
            Intrinsics.checkParameterIsNotNull(onClick, "onClick");
            this.dataSource = data;
            // The cast only drops the wildcard, because a function that accepts any supertype of
            // IncidentCause also accepts an IncidentCause.
            this.onClick = (Function1<IncidentCause, Unit>) onClick;
        }


        /** Passes the clicked cause to the adapter's click callback. */
        final class CauseClickListener implements View.OnClickListener {

            private final IncidentCause incidentCause;
            private final IncidentCauseAdapter adapter;
            private final IncidentChooseActivity.OptionViewHolder holder;

            CauseClickListener(IncidentCause incidentCause, IncidentCauseAdapter adapter,
                    IncidentChooseActivity.OptionViewHolder holder) {
                this.incidentCause = incidentCause;
                this.adapter = adapter;
                this.holder = holder;
            }

            @Override
            public void onClick(View v) {
                // The cause used here is the one captured when the row was bound; it is not read
                // back from the holder's position.
                adapter.getOnClick().invoke(incidentCause);
            }


        }
    }





    /** Lists the incident types that can be picked. */
    public final class IncidentTypeAdapter extends RealmRecyclerViewAdapter<IncidentType, IncidentChooseActivity.OptionViewHolder>  {
        /**
         * TypeClickListener reads this callback at click time, in the same way as the cause
         * adapter.
         */
        public final Function1<IncidentType, Unit> getOnClick() {
            return this.onClick;
        }
        /** the data source of the list. */

        private final RealmResults<IncidentType> dataSource;
        /** a callback triggered when the user clicks a content row. */
        private final Function1<IncidentType, Unit> onClick;


        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkParameterIsNotNull(parent, "parent");
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_incident_option, parent, false);
            Intrinsics.checkExpressionValueIsNotNull(view, "view");
            return new OptionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(IncidentChooseActivity.OptionViewHolder holder, int position) {

            Intrinsics.checkParameterIsNotNull(holder, "holder");
            // A row whose item is null is left unbound. The click listener is replaced on each
            // bind, so a recycled view reports the type it now shows.
            IncidentType type = getItem(position);
            if (type != null) {
                View itemView = holder.itemView;
                if (itemView != null) {
                    TextView textView = itemView.findViewById(R.id.incidentOptionName);
                    if (textView != null) {
                        textView.setText(type.getName());
                    }
                }

                if (itemView != null) {
                    itemView.setOnClickListener(new TypeClickListener(type, this, holder));
                }
            }
        }


        /** Passes the clicked type to the adapter's click callback. */
        final class TypeClickListener implements View.OnClickListener {

            private final IncidentType incidentType;
            private final IncidentTypeAdapter adapter;
            private final IncidentChooseActivity.OptionViewHolder holder;

            TypeClickListener(IncidentType incidentType, IncidentTypeAdapter adapter,
                    IncidentChooseActivity.OptionViewHolder holder) {
                this.incidentType = incidentType;
                this.adapter = adapter;
                this.holder = holder;
            }

            @Override
            public final void onClick(View v) {
                adapter.getOnClick().invoke(incidentType);
            }
        }


        @SuppressWarnings("unchecked")
        public IncidentTypeAdapter(RealmResults<IncidentType> data, Function1<? super IncidentType, Unit> onClick) {
            // Auto-update is on, so changes to the IncidentType results refresh the list; the
            // unchecked cast below only drops the wildcard.
            super(data, true);
            Intrinsics.checkParameterIsNotNull(data, "data");
            Intrinsics.checkParameterIsNotNull(onClick, "onClick");
            this.dataSource = data;
            this.onClick = (Function1<IncidentType, Unit>) onClick;
        }
    }


    /**
     * A read-only viewholder for [IncidentCause] and [IncidentType] which are
     * readonly options that can be picked by the user.
     */
    public final class OptionViewHolder extends RecyclerView.ViewHolder {

        public OptionViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
        }
    }


    /** The companion class; it declares no members. */
    public static final class Companion {
        private Companion() {
        }
    }

    private HashMap viewCache;
    @SuppressWarnings("unchecked")
    public View findCachedView(int i) {
        // The map is created on first use. A null returned by findViewById is stored as well, but
        // get then reads it back as a miss, so that id is looked up again on every later call.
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
