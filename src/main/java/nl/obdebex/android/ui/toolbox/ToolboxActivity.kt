package nl.obdebex.android.ui.toolbox

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import io.realm.Realm
import nl.obdebex.android.R
import nl.obdebex.android.base.SplashActivity
import nl.obdebex.android.icons.OrganizationIconResolver
import nl.obdebex.android.model.objects.ToDoItem
import nl.obdebex.android.network.ApiClient
import nl.obdebex.android.repository.Model
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import okhttp3.ResponseBody
import org.ocpsoft.prettytime.PrettyTime
import java.util.Date
import java.util.Locale

class ToolboxActivity : SplashActivity() {

    /**
     * Both IDs stay null until onCreate reads them from the intent extras; the test button's click
     * handler reads them through the getters below.
     */
    private var assignId: String? = null
    private var toolboxId: String? = null

    fun getAssignId(): String? {
        return assignId
    }

    fun getToolboxId(): String? {
        return toolboxId
    }

    /**
     * Item found in onCreate and read again by onResume to set up the test button, so it stays
     * null, and the button stays hidden, when no match exists.
     */
    private var toDoItem: ToDoItem? = null

    // Warns the user when the server cannot be reached
    private fun checkConnection() {
        ApiClient.getApi().ping().enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                showOfflineMessage()
            }

            override fun onResponse(
                call: Call<ResponseBody>?,
                response: Response<ResponseBody>?
            ) {
                // A reply that arrives with a non-2xx status counts as offline, just like a
                // network failure; a successful reply shows nothing.
                if (response == null || !response.isSuccessful) {
                    showOfflineMessage()
                }
            }

        })
    }

    private fun showOfflineMessage() {
        Toast.makeText(
            this, getString(R.string.toolbox_offline_message),
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including when returning from the test screen, so the offline toast
        // can appear more than once per visit.
        checkConnection()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 12 is the request code passed to startActivityForResult below; only a RESULT_OK return
        // from that screen triggers the sync and closes this screen, and any other result leaves
        // it open.
        if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            Model.startSync()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbox)
        setTitle(R.string.activity_title_toolbox)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.startTestButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Without a toolbox ID the tap does nothing; the assign ID is optional and is only
                // added when present.
                if (getToolboxId() != null) {
                    val intent = Intent(this@ToolboxActivity, ZelftestActivity::class.java)
                    intent.putExtra(ZelftestActivity.toolboxIdKey, getToolboxId())

                    if (getAssignId() != null) {
                        intent.putExtra(ZelftestActivity.assignIdKey, getAssignId())
                    }

                    startActivityForResult(intent, 12)
                }
            }
        })
        if (Realm.getDefaultInstance() != null) {

            // The keys are read as literals here, while the test screen is given its extras under
            // the keys declared on ZelftestActivity.
            assignId = intent?.extras?.getString("assignId")
            toolboxId = intent?.extras?.getString("toolboxId")

            // Among all items with this ID, the loop keeps the last one whose assignId equals the
            // intent's, and two nulls also count as equal. For example, items with assignIds "a"
            // and "b" and an intent assignId of "b" give the second item; an assignId of "c"
            // matches none, so the first item with the ID is taken below.
            toolboxId?.let { toolboxId ->

                Model.getCurrentUser()?.toDoItems?.where()?.equalTo(ToDoItem.ID, toolboxId)?.findAll()?.forEach {
                    if (it.assignId == assignId) {
                        toDoItem = it
                    }
                }

                if (toDoItem == null) {
                    toDoItem = Model.getCurrentUser()?.toDoItems?.where()?.equalTo(ToDoItem.ID, toolboxId)?.findFirst()
                }

                toDoItem?.let { toDoItem ->
                    title = toDoItem.title

                    this.toDoItem?.certified?.let { certified ->
                        for (certifier in certified) {
                            // One ImageView is made per certifier; when the resolver returns no
                            // resource ID, the view is still added but stays empty.
                            val img = ImageView(this)
                            img.adjustViewBounds = true
                            OrganizationIconResolver.INSTANCE.getOrganizationIcon(certifier)?.let {
                                img.setImageDrawable(ResourcesCompat.getDrawable(resources, it, null))
                            }

                            // The view only gets its layout params from addView, so the margin
                            // cast must come after it.
                            findViewById<LinearLayout>(R.id.certifiedIcons).addView(img)
                            (img.layoutParams as ViewGroup.MarginLayoutParams).marginStart =
                                img.resources.getDimensionPixelSize(R.dimen.small_margin)
                            // The separate logo view is only made visible when a certifier string
                            // equals this value; otherwise this code leaves it untouched.
                            if (certifier == "cumela") {
                                findViewById<ImageView>(R.id.cumelaLogo).visibility = View.VISIBLE
                            }
                        }
                    }

                    findViewById<TextView>(R.id.author).text = toDoItem.author
                    // Date text formatted for the Dutch locale
                    findViewById<TextView>(R.id.date).text =
                        PrettyTime(Locale.forLanguageTag("nl-NL")).format(toDoItem.date)

                    // Each content block becomes a ContentBlockView, appended in list order to the
                    // blocks container.
                    this.toDoItem?.toolbox?.blocks?.let { blocks ->
                        for (block in blocks) {
                            findViewById<LinearLayout>(R.id.blocksContainer).addView(
                                ContentBlockView(
                                    this,
                                    block
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The action bar's up arrow closes this screen directly; other items go to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // The button is hidden when the toolbox has no question list or an empty one; otherwise it
        // is shown, labelled to view the test when the results report complete and to start it
        // otherwise.
        if (toDoItem?.toolbox?.questions != null) {
            if (toDoItem?.toolbox?.questions?.size == 0) {
                findViewById<Button>(R.id.startTestButton).visibility = View.GONE
            } else {
                findViewById<Button>(R.id.startTestButton).visibility = View.VISIBLE

                if (toDoItem?.toolbox?.results?.isComplete() == true) {
                    findViewById<Button>(R.id.startTestButton).text = getString(R.string.view_test)
                } else {
                    findViewById<Button>(R.id.startTestButton).text = getString(R.string.start_test)
                }
            }
        } else {
            findViewById<Button>(R.id.startTestButton).visibility = View.GONE
        }

        // Only the first block that has a meeting block is checked. If its meeting date has passed
        // the button is enabled; otherwise it is disabled and relabelled, overriding the label
        // chosen above. Without such a block or date, the enabled state is left as it is.
        toDoItem?.let { toDoItem ->
            toDoItem.toolbox?.let { toolbox ->
                toolbox.blocks?.find { block -> block.getMeetingBlock() != null }?.let { block ->
                    block.getMeetingBlock()?.let { meeting ->
                        meeting.meetingDate?.let { date ->
                            if (Date().after(date)) {
                                findViewById<Button>(R.id.startTestButton).isEnabled = true
                                findViewById<Button>(R.id.startTestButton).alpha = 1f
                            } else {
                                findViewById<Button>(R.id.startTestButton).text =
                                    getString(R.string.test_not_yet_available)
                                findViewById<Button>(R.id.startTestButton).isEnabled = false
                                // Half opacity marks the button as unavailable; a resume after
                                // the meeting date resets it to full opacity.
                                findViewById<Button>(R.id.startTestButton).alpha = 0.5f
                            }
                        }
                    }
                }
            }
        }
    }

    companion object
}
