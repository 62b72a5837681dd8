/*
 * Shows the intro pages in a pager with a page indicator, then ends with RESULT_OK when the user
 * skips, taps home or presses back. The BACK_ENABLED extra picks the mode. When it is true, the
 * screen behaves as a normal back-navigable page, showing the up arrow and hiding the skip button.
 * When it is missing or false, back closes the whole task stack through finishAffinity instead of
 * returning to the caller.
 */
package nl.obdebex.android.ui.intro

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.viewpagerindicator.CirclePageIndicator
import nl.obdebex.android.R
import nl.obdebex.android.base.UpdateCheckActivity

class IntroActivity : UpdateCheckActivity() {
    private val introSkipButton: TextView get() = findViewById(R.id.introSkipButton)
    private val introViewPager: ViewPager get() = findViewById(R.id.introViewPager)
    private val introPageIndicator: CirclePageIndicator get() = findViewById(R.id.introPageIndicator)

    override fun onBackPressed() {
        // A missing extra counts as false, so back then closes this activity together with the
        // activities below it in the task.
        if (intent?.getBooleanExtra(backEnabledKey, false) == true) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            finishAffinity()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_intro)

        supportActionBar?.setIcon(R.drawable.ic_task_description)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // In back-enabled mode the home/up arrow takes over the skip button's job, so the skip
        // button is hidden.
        if (intent?.getBooleanExtra(backEnabledKey, false) == true) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            introSkipButton.visibility = View.GONE
        }

        introViewPager.adapter = IntroPagerAdapter(this)

        introPageIndicator.setViewPager(introViewPager)

        introViewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageSelected(position: Int) {
                // On the last page (index count - 1, e.g. 4 of 5 pages), the skip button is
                // relabelled as the login action. It still simply finishes with RESULT_OK.
                if (position == ((introViewPager.adapter as IntroPagerAdapter).count - 1)) {
                    introSkipButton.setText(R.string.intro_login)
                }
            }
        })

        introSkipButton.setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            setResult(Activity.RESULT_OK)
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The key is exposed through getBackEnabledKey so callers can put the extra under the same
     * name that this activity reads.
     */
    companion object {

        private var backEnabledKey = "BACK_ENABLED"

        fun getBackEnabledKey() : String {
            return backEnabledKey
        }
    }
}
