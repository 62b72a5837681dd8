package nl.obdebex.android.ui.toolbox

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Set on the tab of question index: a tab past the first unanswered question takes no touches,
 * so the questions are answered in tab order (the tab icons rely on that order).
 */
class AnswerTouchListener(private val index: Int, private val activity: ZelftestActivity) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View?, event: MotionEvent?): Boolean = index > activity.answerCount
}
