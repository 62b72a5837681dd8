/*
 * Shows the current user's completed toolboxes and completed inspections in one RecyclerView,
 * switched by two tabs, with a search field that filters the visible list. Each onStart opens
 * Realm, builds both adapters and subscribes them to changes in the completed-item queries. Each
 * onStop disposes those subscriptions and closes Realm, so the adapters and subscriptions live
 * from one start to the next stop. Tab changes swap the adapter and its empty state. Search mode
 * is switched by setSearchMode, and typing is debounced through a Handler before applySearchQuery
 * filters the adapter of the selected tab.
 */
package nl.obdebex.android.ui.dashboard.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import io.realm.Realm

import nl.obdebex.android.R
import nl.obdebex.android.model.objects.ToDoItem
import nl.obdebex.android.model.objects.User
import nl.obdebex.android.model.objects.inspection.Inspection
import nl.obdebex.android.model.objects.inspection.InspectionResults
import nl.obdebex.android.model.objects.toolbox.Toolbox
import nl.obdebex.android.model.objects.toolbox.ToolboxResults
import nl.obdebex.android.repository.Model
import nl.obdebex.android.util.addAfterTextChangedListener
import nl.obdebex.android.util.animateAlpha

class FinishedItemsFragment : Fragment() {
    /**
     * Opened in onStart and closed in onStop. The setup methods only check that it is non-null;
     * their queries go through Model instead.
     */
    private var realm: Realm? = null
    /**
     * Index of the last shown tab: 0 for toolboxes, 1 for inspections. updateTabContent writes it,
     * and onStart reads it to pick the adapter and reselect the tab after the tabs are rebuilt.
     */
    private var tabPosition = 0
    /**
     * True between onResume and onPause; setSearchMode only hides the search card while this is
     * true.
     */
    private var resumed = false
    /**
     * The last query passed to applySearchQuery, or empty after resetSearch. onResume writes it
     * back into the input when the two differ.
     */
    private var searchQuery: String = ""
    /**
     * Posts the debounced search; onDestroyView removes any pending run.
     */
    private val searchHandler = Handler()
    // The list subscriptions of one start; onStop disposes them.
    private val subscriptions = CompositeDisposable()
    /**
     * Reads the input text when it runs, not when it was posted, so only the text left after the
     * 400 ms quiet period gets applied.
     */
    private val searchRunnable = Runnable {
        val searchInput = requireView().findViewById<EditText>(R.id.searchInput)
        applySearchQuery(searchInput.text.toString())
    }

    /**
     * Rebuilt on every onStart. Other classes can read the adapters but only this fragment sets
     * them.
     */
    var toolboxAdapter: ToolboxAdapter? = null
        private set
    var inspectionAdapter: InspectionAdapter? = null
        private set
    /**
     * Null whenever the fragment has no view.
     */
    val toolbar: Toolbar? get() = view?.findViewById<Toolbar>(R.id.toolbar)

    /**
     * Clears the input, the stored query and both adapter filters at once, without going through
     * the debounce.
     */
    private fun resetSearch() {
        requireView().findViewById<EditText>(R.id.searchInput).setText("")
        searchQuery = ""
        toolboxAdapter?.filter("")
        inspectionAdapter?.filter("")
    }

    /**
     * Given to the toolbox adapter, which reports its item count; a count of zero shows the empty
     * state with the toolbox text.
     */
    private inner class ToolboxCountListener : (Int) -> Unit {
        override fun invoke(count: Int) = showToolboxEmptyState(count == 0)
    }

    private inner class InspectionCountListener : (Int) -> Unit {
        override fun invoke(count: Int) = showInspectionEmptyState(count == 0)
    }

    /**
     * Runs when the search card's fade-in ends: it focuses the input and asks for the soft
     * keyboard with SHOW_IMPLICIT.
     */
    private inner class ShowSearchKeyboardAction : () -> Unit {
        override fun invoke() {
            // The fade may end after the screen was left and its view destroyed.
            if (view == null) return
            val searchInput = requireView().findViewById<EditText>(R.id.searchInput)
            searchInput.requestFocus()
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(requireView().findViewById<EditText>(R.id.searchInput), InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Runs when the fade-out ends: it hides the card and inflates the menu again, because opening
     * search had cleared it.
     */
    private inner class HideSearchAction : () -> Unit {
        override fun invoke() {
            if (view == null) return
            requireView().findViewById<FrameLayout>(R.id.searchView).visibility = View.GONE
            requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_finished)
        }
    }

    /**
     * Ignores the text it is given. Each change cancels the pending run and posts a new one, so
     * typing "abc" quickly filters once, 400 ms after the last key.
     */
    private inner class SearchQueryListener : (String) -> Unit {
        override fun invoke(s: String) {
            // Debounce search logic
            searchHandler.removeCallbacks(searchRunnable)
            searchHandler.postDelayed(searchRunnable, 400)
        }
    }

    /**
     * Returns without an adapter when the fragment has no context or Realm was not opened. It
     * queries the user's toolboxes for those whose results are complete and notifies the adapter
     * on the main thread for each changeset. If there is no current user, the chain yields null
     * and nothing subscribes.
     */
    private fun setupToolboxAdapter() {
        val context = context ?: return

        if (realm == null) return

        toolboxAdapter = ToolboxAdapter(context, ToolboxCountListener())

        // Get list of completed toolboxes
        val completeProperty = String.format("%s.%s.%s", ToDoItem.TOOLBOX, Toolbox.RESULTS, ToolboxResults.ISCOMPLETE)
        val afgerondeToolboxen = Model.getCurrentUser()?.toolboxes?.where()
                ?.equalTo(completeProperty, true)
                ?.findAll()
                ?.asChangesetObservable()

        // Update list every time Realm items are changed
        afgerondeToolboxen
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { toolboxAdapter?.notifyDataSetChanged() }
                ?.let { subscriptions.add(it) }
    }

    /**
     * Same steps as setupToolboxAdapter, for the user's completed inspections.
     */
    private fun setupInspectionAdapter() {
        val context = context ?: return

        if (realm == null) return

        inspectionAdapter = InspectionAdapter(context, InspectionCountListener())

        // Get list of completed inspections
        val completeProperty = String.format("%s.%s.%s", ToDoItem.INSPECTION, Inspection.RESULTS, InspectionResults.ISCOMPLETE)
        val afgerondeInspecties = Model.getCurrentUser()?.inspections?.where()
                ?.equalTo(completeProperty, true)
                ?.findAll()
                ?.asChangesetObservable()

        // Update list every time Realm items are changed
        afgerondeInspecties
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { inspectionAdapter?.notifyDataSetChanged() }
                ?.let { subscriptions.add(it) }
    }

    /**
     * Only the selected tab's adapter gets the query; the other is reset to "" so it never keeps a
     * hidden filter. Both adapters are then notified.
     */
    private fun applySearchQuery(query: String) {
        searchQuery = query
        val tabLayout = requireView().findViewById<TabLayout>(R.id.tabLayout)
        if (tabLayout.selectedTabPosition == 0) {
            toolboxAdapter?.filter(query)
            inspectionAdapter?.filter("")
        } else {
            inspectionAdapter?.filter(query)
            toolboxAdapter?.filter("")
        }
        toolboxAdapter?.notifyDataSetChanged()
        inspectionAdapter?.notifyDataSetChanged()
    }

    /**
     * Puts the stored query back into the input when its text no longer matches, so the field
     * shows what is applied.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
        val searchInput = requireView().findViewById<EditText>(R.id.searchInput)
        if (searchQuery != searchInput.text.toString()) {
            searchInput.setText(searchQuery)
        }
    }

    /**
     * The order matters: Realm first, because both setup methods return early without it, and the
     * adapters exist before updateTabContent assigns one. updateTabContent runs before the tabs
     * are rebuilt below, so it reads the TabLayout's selection as it stands at that moment.
     */
    override fun onStart() {
        super.onStart()
        // Prepare Realm-objects
        realm = Realm.getDefaultInstance()

        setupToolboxAdapter()
        setupInspectionAdapter()
        updateTabContent()

        // Create RecyclerView Layoutmanager
        val layoutManager = LinearLayoutManager(context)
        // Reversed, so the adapter's first item is drawn at the bottom.
        layoutManager.reverseLayout = true
        requireView().findViewById<RecyclerView>(R.id.itemsList).apply {
            this.layoutManager = layoutManager
            adapter = if (tabPosition == 1) inspectionAdapter else toolboxAdapter
        }

        // Add tabs
        requireView().findViewById<TabLayout>(R.id.tabLayout).apply {
            // Clearing the listeners and tabs first keeps a repeated onStart from stacking
            // listeners or duplicating tabs. Since the listeners are gone, selecting the saved tab
            // here triggers no callback.
            clearOnTabSelectedListeners()
            removeAllTabs()
            addTab(newTab().setText(R.string.afgeronde_toolboxen))
            addTab(newTab().setText(R.string.afgeronde_werkplekinspecties))
            getTabAt(tabPosition)?.select()
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    // Do nothing
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                    // Do nothing
                }

                /** Switch between the 'toolbox' and 'werkplekinspectie' tab.  */
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // Puts the chosen tab's adapter on the list and decides the empty state from
                    // that adapter's item count.
                    when (tab?.position) {
                        0 -> {
                            requireView().findViewById<RecyclerView>(R.id.itemsList).adapter = toolboxAdapter
                            showToolboxEmptyState(requireView().findViewById<RecyclerView>(R.id.itemsList)?.adapter?.itemCount == 0)
                        }
                        1 -> {
                            requireView().findViewById<RecyclerView>(R.id.itemsList).adapter = inspectionAdapter
                            showInspectionEmptyState(requireView().findViewById<RecyclerView>(R.id.itemsList)?.adapter?.itemCount == 0)
                        }
                    }
                    // Clears the input so a query typed on one tab is not carried over to the
                    // other.
                    requireView().findViewById<EditText>(R.id.searchInput).setText("")
                }
            })
        }

        // Set the correct icon on the action-bar
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_afgerond_collapsed)
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    /**
     * Show items-list if there are toolboxes to display, show empty-state otherwise.
     */
    fun showToolboxEmptyState(show: Boolean) {
        // With show true, the list is hidden and the empty-state panel is shown with the toolbox
        // message; with false, the list is shown.
        requireView().findViewById<RecyclerView>(R.id.itemsList).visibility = if (show) View.GONE else View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.emptyState).visibility = if (show) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.noContentText).text = getString(R.string.afgerond_empty_toolboxen)
    }

    /**
     * Show items-list if there are working place inspections to display, show empty-state otherwise.
     */
    fun showInspectionEmptyState(show: Boolean) {
        // Same layout switch as showToolboxEmptyState, with the inspection message.
        requireView().findViewById<RecyclerView>(R.id.itemsList).visibility = if (show) View.GONE else View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.emptyState).visibility = if (show) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.noContentText).text = getString(R.string.afgerond_empty_werkplekinspecties)
    }

    override fun onStop() {
        super.onStop()
        // clear disposes the current subscriptions but leaves the container usable for the next
        // onStart.
        subscriptions.clear()
        // Close realm
        realm?.close()
    }

    companion object {
        fun newInstance(): FinishedItemsFragment {
            return FinishedItemsFragment()
        }
    }

    /**
     * Sets the correct adapter and empty-state for the current tab.
     */
    fun updateTabContent() {
        when (requireView().findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
            0 -> {
                tabPosition = 0
                requireView().findViewById<RecyclerView>(R.id.itemsList).adapter = toolboxAdapter
                showToolboxEmptyState(requireView().findViewById<RecyclerView>(R.id.itemsList).adapter?.itemCount == 0)
            }
            1 -> {
                tabPosition = 1
                requireView().findViewById<RecyclerView>(R.id.itemsList).adapter = inspectionAdapter
                showInspectionEmptyState(requireView().findViewById<RecyclerView>(R.id.itemsList).adapter?.itemCount == 0)
            }
        }
    }

    /**
     * Shows the search textfield when [enable] is 'true'.
     */
    fun setSearchMode(enable: Boolean) {
        // Enabling search inflates the search menu and installs its click handler. Disabling it
        // resets the search, clears the menu and hides the card only while the fragment is
        // resumed.
        if (enable) {
            requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_finished)
            // Listen for search click
            requireView().findViewById<Toolbar>(R.id.toolbar)?.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.menu_afgerond_search -> {
                        // Action-bar context. If searchView is not shown yet, show it.
                        if (requireView().findViewById<FrameLayout>(R.id.searchView).visibility == View.GONE) {
                            // Clear menu
                            requireView().findViewById<Toolbar>(R.id.toolbar).menu.clear()
                            requireView().findViewById<FrameLayout>(R.id.searchView).visibility = View.VISIBLE
                            // Show search view
                            requireView().findViewById<CardView>(R.id.searchView).animateAlpha(1.0f, 300L, ShowSearchKeyboardAction())
                            requireView().findViewById<ImageView>(R.id.searchClear).setOnClickListener {
                                resetSearch()
                                // Hide search view
                                requireView().findViewById<CardView>(R.id.searchView).animateAlpha(0.0f, 300L, HideSearchAction())
                            }
                            // Listen for changes in search input field
                            requireView().findViewById<EditText>(R.id.searchInput).addAfterTextChangedListener(SearchQueryListener())
                        }
                    }
                }
                // Returning false leaves the click unconsumed.
                false
            }

        } else {
            resetSearch()
            requireView().findViewById<Toolbar>(R.id.toolbar).menu.clear()
            if (resumed) {
                requireView().findViewById<FrameLayout>(R.id.searchView).visibility = View.GONE
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_afgerond, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes any pending search so searchRunnable cannot call requireView after the view is
        // gone.
        searchHandler.removeCallbacks(searchRunnable)
    }
}
