/*
 * Shows the signed-in user's dashboard: a paged list of to-do items with a page indicator, plus a
 * bottom sheet of finished items that the user can collapse or expand. Each onResume first logs in
 * with an "aid" token from the opening link, if there is one. It then watches the Realm users and,
 * for the first user flagged current, sets the welcome text and rebuilds the pager. A second Realm
 * subscription on that user's to-do items refreshes the pager and the launcher badge. On creation
 * it fetches the Firebase messaging token and registers it with the server, recording the token
 * and a sent flag in default shared preferences.
 */
package nl.obdebex.android.ui.dashboard

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.messaging.FirebaseMessaging
import com.viewpagerindicator.CirclePageIndicator
import io.reactivex.android.schedulers.AndroidSchedulers
import me.leolin.shortcutbadger.ShortcutBadger

import okhttp3.ResponseBody

import io.realm.Realm

import retrofit2.Callback
import retrofit2.Response

import androidx.appcompat.widget.Toolbar

import nl.obdebex.android.R
import nl.obdebex.android.base.SplashActivity
import nl.obdebex.android.model.objects.ToDoItem
import nl.obdebex.android.model.objects.User
import nl.obdebex.android.network.ApiClient
import nl.obdebex.android.push.PushTokenRequest
import nl.obdebex.android.repository.Model
import nl.obdebex.android.ui.dashboard.fragment.FinishedItemsFragment
import nl.obdebex.android.ui.help.HelpActivity
import nl.obdebex.android.ui.incident.IncidentOverviewActivity
import nl.obdebex.android.ui.inspection.InspectionActivity
import nl.obdebex.android.ui.inspection.public_.PublicInspectionsActivity
import nl.obdebex.android.ui.settings.SettingsActivity
import nl.obdebex.android.ui.toolbox.ToolboxActivity
import nl.obdebex.android.util.hideKeyboard

/**
 * Receives item-execute callbacks from the dashboard item fragments and opens the matching
 * inspection or toolbox screen.
 */
class MainActivity : SplashActivity(), DashboardItemFragment.ItemActionListener {
    private var pagerAdapter: DashboardPagerAdapter? = null
    private var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>? = null
    /**
     * Read from saved state in onCreate and updated in onPause. It is reapplied each time
     * showUserItems rebuilds the adapter, so the visible page survives those rebuilds.
     */
    private var currentPageIndex = 0
    private var bottomSheetFragment: FinishedItemsFragment? = null
    override val syncsInFront = true

    /**
     * Opened in onCreate and closed in onDestroy. It backs the user query that onResume subscribes
     * to.
     */
    private var realm: Realm? = null
    /**
     * Created in each onResume and disposed in onPause, so the user observer only runs while the
     * screen is in the foreground.
     */
    private var userSubscription: io.reactivex.disposables.Disposable? = null
    /**
     * Replaced on every showUserItems call and disposed in onDestroy.
     */
    private var toDoSubscription: io.reactivex.disposables.Disposable? = null
    /**
     * These getters call findViewById on every access, so they only work after setContentView in
     * onCreate.
     */
    private val bottomSheet: LinearLayout get() = findViewById(R.id.bottomSheet)
    private val viewPager: ViewPager get() = findViewById(R.id.viewPager)
    private val noContentImage: View get() = findViewById(R.id.noContentImage)
    private val noContentText: View get() = findViewById(R.id.noContentText)
    private val indicator: CirclePageIndicator get() = findViewById(R.id.indicator)
    private val welcomeText: TextView get() = findViewById(R.id.welcomeText)
    private val toolbar: Toolbar get() = findViewById(R.id.toolbar)

    private fun setupBottomSheet() {
        bottomSheetFragment = FinishedItemsFragment.newInstance()
        supportFragmentManager.beginTransaction()
            .replace(bottomSheet.id, bottomSheetFragment!!)
            .commit()


        // The peek height is the part of the sheet that stays visible while collapsed.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet) as BottomSheetBehavior<LinearLayout>
        bottomSheetBehavior?.setPeekHeight(resources.getDimensionPixelSize(R.dimen.bottom_sheet_peek_height))
        bottomSheetBehavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // The keyboard is hidden on every state change, including drags, so the search
                // field's keyboard does not stay up over the pager.
                this@MainActivity.hideKeyboard()
                // Only the collapsed state uses the accent colour. Dragging, settling and expanded
                // all use the tab background colour.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetFragment?.view?.findViewById<AppBarLayout>(R.id.appBarLayout)
                        ?.setBackgroundColor(
                            ContextCompat.getColor(this@MainActivity, R.color.colorAccent)
                        )
                } else {
                    bottomSheetFragment?.view?.findViewById<AppBarLayout>(R.id.appBarLayout)
                        ?.setBackgroundColor(
                            ContextCompat.getColor(
                                this@MainActivity,
                                R.color.afgeronde_items_tabs_background
                            )
                        )
                }
                // The sheet's content is refreshed on every state change. Search mode is on only
                // when the sheet is fully expanded, so starting a drag turns it off.
                bottomSheetFragment?.updateTabContent()
                bottomSheetFragment?.setSearchMode(newState == BottomSheetBehavior.STATE_EXPANDED)
                bottomSheetFragment?.toolbar?.setNavigationIcon(
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED) R.drawable.ic_afgerond_collapsed else R.drawable.ic_afgerond_expanded
                )
            }
        })
        bottomSheetFragment?.toolbar?.setNavigationIcon(R.drawable.ic_afgerond_collapsed)

    }

    /**
     * Preference keys shared by both writes in uploadPushToken.
     */
    val pushTokenKey = "push_token"
    val sentToServerKey = "sent_to_server"

    /**
     * Stores the token with the sent flag false before any network call, so a skipped or failed
     * upload leaves it marked unsent. It returns early when Model.tokenSubject holds no user
     * token, meaning no one is logged in. Only an HTTP 200 rewrites the same token with the flag
     * true.
     */
    fun uploadPushToken(context: Context, token: String) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString(pushTokenKey, token)
            .putBoolean(sentToServerKey, false)
            .apply()

        Log.d("MainActivity", "PUSH_TOKEN received")

        val userToken = Model.tokenSubject.value as String?
        if (userToken == null || userToken.isEmpty()) return

        ApiClient.api.registerPushToken(PushTokenRequest(token)).enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: retrofit2.Call<ResponseBody>?, throwable: Throwable?) {}

            override fun onResponse(call: retrofit2.Call<ResponseBody>?, response: Response<ResponseBody>?) {
                // Any other status, for example 201 or 500, goes to the empty onFailure and leaves
                // the flag false.
                if (response == null || response.code() != 200) {
                    onFailure(null, null)
                } else {
                    PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putString(pushTokenKey, token)
                        .putBoolean(sentToServerKey, true)
                        .apply()
                }
            }
        })
    }

    /**
     * Rebuilds the pager for the given user. The old adapter is detached first, so the ViewPager
     * drops its pages before the new adapter is created.
     */
    fun showUserItems(user: User) {
        pagerAdapter = null
        viewPager.adapter = null

        pagerAdapter = DashboardPagerAdapter(this, supportFragmentManager, user, {
            // When the adapter reports 0, the no-content image and text are shown. Any other value
            // hides them.
            if (it == 0) {
                noContentImage.setVisibility(View.VISIBLE)
                noContentText.setVisibility(View.VISIBLE)
            } else {
                noContentImage.setVisibility(View.GONE)
                noContentText.setVisibility(View.GONE)
            }
        })

        // Disposing the previous subscription keeps repeated calls, one per user changeset, from
        // stacking observers.
        toDoSubscription?.dispose()
        // Each to-do changeset refreshes the pages and sets the launcher badge to the adapter's
        // count. For example, a count of 3 puts 3 on the app icon.
        toDoSubscription = user.toDoItems.asChangesetObservable().observeOn(AndroidSchedulers.mainThread())?.subscribe {
            viewPager.adapter?.notifyDataSetChanged()
            viewPager.adapter?.count
                ?.let { count -> ShortcutBadger.applyCount(this@MainActivity, count) }
        }

        // The saved page index is applied after the adapter is attached, and the indicator is
        // bound last so it reads the new adapter.
        viewPager.adapter = pagerAdapter
        viewPager.currentItem = currentPageIndex

        indicator.setViewPager(viewPager)
    }

    fun showWelcome(user: User) {
        // A null fullname produces the welcome string with an empty name.
        welcomeText.text = getString(R.string.welcome_user, user.fullname ?: "")
        showUserItems(user)
    }

    override fun onBackPressed() {
        // Back first collapses an expanded sheet. Only a press while the sheet is not expanded
        // leaves the screen.
        if (bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it applies to the window. The Realm instance
        // is opened before the base class runs.
        setTheme(R.style.AppTheme_NoActionBar)
        realm = Realm.getDefaultInstance()

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        setTitle(R.string.title_main)
        setSupportActionBar(toolbar)

        // Sets the label, icon and colour shown for this task in the recent-apps list.
        val taskDescription = ActivityManager.TaskDescription(
            getString(R.string.app_name),
            BitmapFactory.decodeResource(resources, R.drawable.ic_task_description),
            ContextCompat.getColor(this, R.color.colorPrimary)
        )
        setTaskDescription(taskDescription)

        // Restores the page from the "currentItem" key written in onSaveInstanceState, or starts
        // at page 0 on a fresh launch.
        currentPageIndex = savedInstanceState?.getInt("currentItem") ?: 0

        setupBottomSheet()

        FirebaseMessaging.getInstance().token.addOnCompleteListener(object :
            OnCompleteListener<String?> {
            override fun onComplete(task: Task<String?>) {
                // On failure the error is logged and no upload is attempted.
                if (!task.isSuccessful) {
                    Log.e(
                        "MainActivity",
                        "Fetching FCM registration token failed",
                        task.exception
                    )
                    return
                }
                val s = task.result
                uploadPushToken(this@MainActivity, s.toString())
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        toDoSubscription?.dispose()
        realm?.close()
    }

    /**
     * Replacing the stored intent lets the next onResume read the "aid" parameter of a link that
     * arrives while this activity is already running.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        setIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Unlisted ids start nothing, and every selection is still passed to the base class.
        when (item?.itemId) {
            R.id.menu_help -> startActivity(Intent(this, HelpActivity::class.java))
            R.id.menu_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.menu_incidentmeldingen -> startActivity(Intent(this, IncidentOverviewActivity::class.java))
            R.id.menu_public_inspections -> startActivity(
                Intent(
                    this@MainActivity,
                    PublicInspectionsActivity::class.java
                )
            )
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        // Stopping the user observer here pairs with the new subscription made in each onResume.
        // The current page is remembered for the next rebuild.
        userSubscription?.dispose()
        currentPageIndex = viewPager.currentItem
    }

    override fun onResume() {
        super.onResume()
        // Resyncs the sheet toolbar icon with the sheet's state when the screen returns.
        bottomSheetFragment?.toolbar?.setNavigationIcon(
            if (bottomSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED) R.drawable.ic_afgerond_collapsed else R.drawable.ic_afgerond_expanded
        )

        // Tapping the sheet toolbar's navigation icon collapses an expanded sheet and expands it
        // from any other state.
        bottomSheetFragment?.toolbar?.setNavigationOnClickListener {
            bottomSheetBehavior?.setState(
                if (bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
                    BottomSheetBehavior.STATE_COLLAPSED
                } else {
                    BottomSheetBehavior.STATE_EXPANDED
                })
        }

        if (intent != null) {
            // Log in with the token passed in the "aid" query parameter of the opening link
            intent?.data?.let { uri ->
                uri.getQueryParameter("aid")?.let { token ->
                    intent?.data = null
                    // The link data is cleared before login so the same token is not used again on
                    // a later resume. The callback shows a toast only when the token is reported
                    // expired.
                    Model.login(this, token) { expired ->
                        if (expired) Toast.makeText(
                            this,
                            getString(R.string.login_toast_not_valid),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }

        // Every change to the users table is filtered to users flagged current, and only the first
        // match is shown. If no user is current, the dashboard is left as it was.
        realm?.let { realm ->
            realm.where(User::class.java).findAll()?.asChangesetObservable()
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe {
                    it.collection
                        .filter { (it as User).isCurrent }
                        .let { users ->
                            if (users.isNotEmpty()) {
                                showWelcome(users[0] as User)
                            }
                        }
                }.let { userSubscription = it }
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // Written under the same key that onCreate reads back.
        savedInstanceState.putInt("currentItem", viewPager.currentItem)
    }

    /**
     * An inspection takes precedence over a toolbox. A reference counts only while its Realm
     * object is still valid. Both screens receive the to-do item's id, and if neither reference is
     * valid, nothing opens.
     */
    override fun onItemExecute(toDoItem: ToDoItem) {
        val inspection = toDoItem.inspection
        if (inspection != null && inspection.isValid) {
            val intent = Intent(this, InspectionActivity::class.java)
            intent.putExtra("inspectionId", toDoItem.id)
            startActivity(intent)
        } else {
            val toolbox = toDoItem.toolbox
            if (toolbox != null && toolbox.isValid) {
                val intent = Intent(this, ToolboxActivity::class.java)
                intent.putExtra("toolboxId", toDoItem.id)
                intent.putExtra("assignId", toDoItem.assignId)
                startActivity(intent)
            }
        }
    }
}
