/*
 * Runs a self-test over a toolbox's questions, showing one pager tab per question. onCreate reads
 * the toolbox and assignment ids from the intent, finds the matching Toolbox among the current
 * user's to-do items, and builds the pager. Question fragments call back through the listener
 * methods: an answer recolours the tab icons, next moves the pager, and finish asks whether to
 * complete or to give feedback first. Completing stamps the results in a Realm transaction,
 * triggers a sync and finishes with RESULT_OK. Tab touch listeners are attached after the first
 * layout and again on every toolbox change while resumed.
 */
package nl.obdebex.android.ui.toolbox

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmList
import nl.obdebex.android.R
import nl.obdebex.android.base.SplashActivity
import nl.obdebex.android.model.objects.ToDoItem
import nl.obdebex.android.model.objects.toolbox.Toolbox
import nl.obdebex.android.model.objects.toolbox.ToolboxQuestion
import nl.obdebex.android.repository.Model
import java.util.Date

class ZelftestActivity : SplashActivity(),
				ToolboxFragment.OnZelftestInteractionListener {
	companion object ZelftestExtras {
		val toolboxIdKey = "toolboxId"
		val assignIdKey = "assignId"

		/**
		 * Matched in onActivityResult to recognise the return from the feedback screen.
		 */
		val feedbackRequestCode = 8070
	}

	var toolboxId: String? = null
		private set
	var assignId: String? = null
		private set
	var toolbox: Toolbox? = null
		private set
	private var questions: RealmList<ToolboxQuestion>? = null

	private val toolbar: Toolbar get() = findViewById(R.id.toolbar)
	private val zelftestViewPager: ViewPager get() = findViewById(R.id.zelftestViewPager)
	private val zelftestTabLayout: TabLayout get() = findViewById(R.id.zelftestTabLayout)

	/**
	 * Falls back to 0 when the toolbox, its results or the answer list is missing.
	 */
	val answerCount: Int
			get() = toolbox?.results?.answers?.size ?: 0

	//region private functions
	private fun markComplete() {
		// The date, modified and complete fields are written in one transaction, so they are
		// stored together. The Realm instance is closed before the sync starts and the activity
		// finishes.
		val realm = Realm.getDefaultInstance()
		realm?.executeTransaction {
				toolbox?.results?.date = Date()
				toolbox?.results?.modified = true
				toolbox?.results?.isComplete = true
		}
		realm?.close()
		Model.syncIfIdle()
		this.setResult(Activity.RESULT_OK)
		this.finish()
	}

	private fun setupPager() {
		// With no toolbox resolved in onCreate, the pager never gets an adapter and stays empty.
		if (this.questions == null || this.toolbox == null) return
		zelftestViewPager.adapter = ToolboxPagerAdapter(
						this,
						this.supportFragmentManager,
						this.toolbox!!,
						this.questions!!)
		zelftestTabLayout.setupWithViewPager(zelftestViewPager)
		// The tab views exist only after layout, so touch listeners are attached on the first
		// layout change.
		zelftestViewPager.addOnLayoutChangeListener(PagerLayoutListener(this.questions!!, this))
	}

	private class PagerLayoutListener(private val questions: RealmList<ToolboxQuestion>,
	                                  private val activity: ZelftestActivity) : View.OnLayoutChangeListener {
			override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
					activity.attachTouchListeners()
					// The listener removes itself so it runs once; later re-attachment comes from
					// the toolbox change listener.
					activity.zelftestViewPager.removeOnLayoutChangeListener(this)
			}
	}

	private fun updateTabIcons() {
		val tabs = this.zelftestTabLayout
		for (questionId in 0 until tabs.tabCount) {
				// Tabs whose index is below the answer count get a correct or wrong icon, and the
				// rest get the disabled icon. For example, with 5 tabs and 2 answers, tabs 0–1
				// show correct or wrong and tabs 2–4 show disabled.
				if (this.toolbox?.results?.answers?.size ?: 0 > questionId) {
						val answer = this.toolbox?.results?.answers?.get(questionId)
						if (answer?.isCorrect == true)
								tabs.getTabAt(questionId)?.setIcon(R.drawable.ic_zelftest_answer_correct)
						else tabs.getTabAt(questionId)?.setIcon(R.drawable.ic_zelftest_answer_wrong)
				} else tabs.getTabAt(questionId)?.setIcon(R.drawable.ic_zelftest_answer_none_disabled)
		}
	}
	//endregion

	fun attachTouchListeners() {
		val tabLayout = this.zelftestTabLayout
		// The TabLayout's first child is used as the strip of tab views, and strip child i is
		// paired with tab i.
		val slidingTabStrip: LinearLayout = tabLayout.getChildAt(0) as LinearLayout
		for (i in 0 until tabLayout.tabCount) {
				slidingTabStrip.getChildAt(i).setOnTouchListener(AnswerTouchListener(i, this))
		}
	}

	override fun onSelfTestFinished() {
		// An already completed test closes without asking again.
		if (toolbox?.results?.isComplete == true) {
				this.finish()
				return
		}
		val alertDialog = AlertDialog.Builder(this, R.style.ObdeBexDialogTheme)
						.setTitle(R.string.zelftest_afronden_dialog_title)
						.setMessage(R.string.zelftest_afronden_dialog_message)
						.setCancelable(true)
						.setPositiveButton(R.string.zelftest_afronden_dialog_positive) { _, _ ->
								this.markComplete()
						}.setNeutralButton(R.string.zelftest_afronden_dialog_neutral) { _, _ ->
								val intent = Intent(this, ToolboxFeedbackActivity::class.java)
								// The neutral button opens the feedback screen. The assignment id
								// is passed only when one was given, and the result comes back in
								// onActivityResult.
								intent.putExtra(ToolboxFeedbackActivity.getToolboxIdKey(), this.toolboxId)
								if (this.assignId != null)
										intent.putExtra(ToolboxFeedbackActivity.getAssignIdKey(), this.assignId)
								this.startActivityForResult(intent, ZelftestActivity.feedbackRequestCode)
						}.create()
		// Once shown, the dialog's buttons get the app's colour (the framework dialog does not take it from the theme).
		alertDialog.setOnShowListener {
				val color = ContextCompat.getColor(this, R.color.colorPrimary)
				alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(color)
				alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setTextColor(color)
		}
		alertDialog.show()
	}

	override fun onAnswerSubmitted() {
		this.updateTabIcons()
	}

	override fun onNextQuestion() {
		this.zelftestViewPager.currentItem =
						this.zelftestViewPager.currentItem + 1
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		when (requestCode) {
				ZelftestActivity.feedbackRequestCode -> {
						// A cancelled feedback screen leaves the test open and incomplete. On
						// RESULT_OK the feedback is stored, or an empty string if none came back,
						// and then markComplete finishes the test.
						if (resultCode == Activity.RESULT_OK) {
								val realm = Realm.getDefaultInstance()
								realm?.executeTransaction {
										this.toolbox?.results?.feedback = data?.getStringExtra(ToolboxFeedbackActivity.getFeedbackKey()) ?: ""
								}
								realm?.close()
								this.markComplete()
						}
				}
		}
		super.onActivityResult(requestCode, resultCode, data)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_zelftest)
		setSupportActionBar(toolbar)
		this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

		this.toolboxId = this.intent.extras?.getString(ZelftestActivity.toolboxIdKey)
		this.assignId = this.intent.extras?.getString(ZelftestActivity.assignIdKey)

		if (this.toolboxId != null) {
				title = getString(R.string.activity_title_zelftest)

				val toolboxes = Model.currentUser?.toolboxes?.where()?.equalTo(ToDoItem.ID, this.toolboxId)?.findAll()
				// Several to-do items can share one toolbox id. In that case the one whose
				// assignId matches is used, and if several match, the last one wins. With no
				// assignId, or no match, toolbox stays null.
				if (toolboxes != null && toolboxes.size > 0) {
						if (toolboxes.size > 1) {
								for (todoItem in toolboxes) {
										if (this.assignId != null) {
												if (todoItem.assignId == this.assignId) {
														this.toolbox = todoItem?.toolbox
														this.questions = todoItem?.toolbox?.questions
												}
										}
								}
						} else {
								this.toolbox = toolboxes[0]?.toolbox
								this.questions = toolboxes[0]?.toolbox?.questions
						}
						this.setupPager()
				}
		}
	}

	override fun onOptionsItemSelected(item: MenuItem?): Boolean {
		// Going up finishes without setting a result, unlike markComplete.
		return if (item?.itemId == android.R.id.home) {
				this.finish()
				true
		} else {
				super.onOptionsItemSelected(item)
		}
	}

	override fun onPause() {
		super.onPause()
		// This removes the listener added in onResume, so listeners don't pile up across
		// pause/resume cycles.
		this.toolbox?.removeAllChangeListeners()
	}

	override fun onResume() {
		super.onResume()
		// Any change to the toolbox re-attaches the tab touch listeners. Tab icons are refreshed
		// once on each resume.
		this.toolbox?.addChangeListener(RealmChangeListener<Toolbox> {
				this.attachTouchListeners()
		})
		updateTabIcons()
	}
}
