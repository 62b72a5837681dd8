/*
 * Lets the user write feedback on a toolbox item and hands it back to the caller. onCreate looks
 * up the item by the toolbox and assign IDs passed in the intent, shows its certifier icons,
 * author, relative date and title, and wires the submit button. Submitting returns the typed text
 * under the feedback key with RESULT_OK and closes the screen. The companion exposes the extra
 * keys so callers can build the intent and read the result.
 */
package nl.obdebex.android.ui.toolbox

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import nl.obdebex.android.R
import nl.obdebex.android.base.SplashActivity
import nl.obdebex.android.icons.OrganizationIconResolver
import nl.obdebex.android.model.objects.ToDoItem
import nl.obdebex.android.repository.Model
import org.ocpsoft.prettytime.PrettyTime
import java.util.Locale

class ToolboxFeedbackActivity : SplashActivity() {
    /**
     * These are the extra names shared with callers: the two IDs are read from the starting
     * intent, and the feedback text is written into the result intent.
     */
    companion object {
        private val toolboxIdKey = "toolboxId"
        private val assignIdKey = "assignId"
        private val feedbackKey = "feedback"

        fun getAssignIdKey() : String {
            return assignIdKey
        }

        fun getFeedbackKey() : String {
            return feedbackKey
        }

        fun getToolboxIdKey() : String {
            return toolboxIdKey
        }
    }

    /**
     * This holds the item chosen in onCreate; it stays null when no toolbox ID was passed or
     * nothing matches, and then no item details are shown.
     */
    private var toDoItem: ToDoItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbox_feedback)
        setTitle(R.string.activity_title_toolbox_feedback)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val toolboxId = intent?.getStringExtra(toolboxIdKey)
        val assignId = intent?.getStringExtra(assignIdKey)

        toolboxId?.let {toolboxId ->
            Model.getCurrentUser()?.toolboxes?.where()?.equalTo(ToDoItem.ID, toolboxId)?.findAll()?.forEach {
                // Unlike ToolboxActivity, a null assignId matches no item here, so the loop only
                // picks an item when an assign ID was passed. The last matching item wins, and
                // without one the first item with the toolbox ID is used.
                if (assignId != null && it.assignId == assignId)
                {
                    toDoItem = it
                }
            }

            if (toDoItem == null) {
                toDoItem = Model.getCurrentUser()?.toolboxes?.where()?.equalTo(ToDoItem.ID, toolboxId)?.findFirst()
            }
        }

        toDoItem?.let {
            for (certifier in it.certified!!) {
                val img = ImageView(this)
                img.adjustViewBounds = true
                OrganizationIconResolver.INSTANCE.getOrganizationIcon(certifier)?.let {
                    img.setImageDrawable(ResourcesCompat.getDrawable(resources, it, null))
                }

                // The margin is set after addView because the view only has layout params once it
                // is added.
                findViewById<LinearLayout>(R.id.feedbackIcons).addView(img)
                (img.layoutParams as ViewGroup.MarginLayoutParams).marginEnd = img.resources.getDimensionPixelSize(R.dimen.medium_margin)
            }

            findViewById<TextView>(R.id.feedbackAuthor).text = it.author
            // Date text formatted for the Dutch locale
            findViewById<TextView>(R.id.feedbackDate).text = PrettyTime(Locale.forLanguageTag("nl-NL")).format(it.date)
            findViewById<TextView>(R.id.feedbackTitle).text = it.title
        }

        findViewById<Button>(R.id.submitButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val result = Intent()
                // The text is sent as typed, including an empty string when nothing was entered.
                result.putExtra(feedbackKey, findViewById<EditText>(R.id.feedbackEditText).text.toString())

                setResult(Activity.RESULT_OK, result)
                finish()
            }
        })
    }

    /**
     * The up arrow finishes without calling setResult, so no feedback result is set for the
     * caller.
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

}
