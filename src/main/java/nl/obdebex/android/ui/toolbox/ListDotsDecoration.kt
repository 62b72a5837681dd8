/*
 * Draws page-indicator dots beneath a horizontal RecyclerView. getItemOffsets reserves a bottom
 * strip under every item. onDrawOver then draws a centered row of inactive dots, followed by one
 * active dot that is shifted by how far the first visible item has scrolled, eased through an
 * interpolator. One Paint is shared, and its color is switched before each pass.
 */
package nl.obdebex.android.ui.toolbox

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import nl.obdebex.android.R

class ListDotsDecoration(resources: Resources) : RecyclerView.ItemDecoration() {

    private val iconColor: Int = ResourcesCompat.getColor(resources, R.color.colorIcon, null)
    private val inactiveDotColor: Int = ResourcesCompat.getColor(resources, R.color.inactiveDot, null)
    /**
     * Density comes from the system resources, so the dp sizes follow the device display rather
     * than the Resources passed in.
     */
    private val density = Resources.getSystem().displayMetrics.density
    private val bottomMargin = (24 * density).toInt()
    private val strokeWidth = 4 * density
    private val dotSize = 4 * density
    private val dotSpacing = 8 * density

    private val interpolator = AccelerateDecelerateInterpolator()
    /**
     * STROKE style with a 4dp stroke on a 2dp radius draws each dot as a thick ring.
     */
    private val paint = Paint().apply {
        strokeWidth = this@ListDotsDecoration.strokeWidth
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    /**
     * Dot centers step by dotSize + dotSpacing (12dp); with progress p the active dot sits at
     * startX + 12dp*(index+p), so index 1 with p 0.5 lands at startX + 18dp, halfway to dot 2. The
     * zero branch gives the same x.
     */
    private fun drawActiveDot(c: Canvas, startX: Float, y: Float, index: Int, progress: Float) {
        paint.color = iconColor

        if (progress == 0f) {
            c.drawCircle(startX + (dotSize + dotSpacing) * index, y, dotSize / 2f, paint)
        } else {
            // Shift the dot towards the next position by the scroll progress
            val x = startX + (dotSize + dotSpacing) * index + (dotSize * progress + dotSpacing * progress)
            c.drawCircle(x, y, dotSize / 2f, paint)
        }
    }

    private fun drawInactiveDots(c: Canvas, startX: Float, y: Float, itemCount: Int) {
        paint.color = inactiveDotColor

        // Drawn before the active dot, so the active dot ends up on top.
        var x = startX

        for (i in 0 until itemCount) {
            c.drawCircle(x, y, dotSize / 2f, paint)
            x += dotSize + dotSpacing
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        // Every item gets this offset, so the RecyclerView's height includes the strip where the
        // dots are drawn.
        outRect.bottom = bottomMargin // Leave room for our dots below the pager.
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        // Nothing is drawn without an adapter or with fewer than two items.
        val itemCount = parent.adapter?.itemCount ?: return
        // Center horizontally, calculate width and subtract half from center
        if (itemCount <= 1) return

        val totalLength = dotSize * itemCount
        // For 3 items: 3*4dp + 2*8dp = 28dp wide, so the row starts 14dp left of center.
        val paddingBetweenItems = 0.coerceAtLeast(itemCount - 1) * dotSpacing
        val totalDotsWidth = totalLength + paddingBetweenItems
        val dotsStartX = parent.width / 2f - totalDotsWidth / 2f

        // Center vertically in the allotted space
        val y = parent.height - bottomMargin / 2f

        // Draw inactive dots
        drawInactiveDots(c, dotsStartX, y, itemCount)

        // The cast assumes a LinearLayoutManager and throws for any other layout manager.
        val layoutManager = parent.layoutManager as LinearLayoutManager
        val activePosition = layoutManager.findFirstVisibleItemPosition()

        if (activePosition == RecyclerView.NO_POSITION) {
            return
        }

        // Find offset of active position.
        val activeChild = layoutManager.findViewByPosition(activePosition) ?: return

        val width = activeChild.width
        // Determine how much we've scrolled.
        val progress = -activeChild.left / width.toFloat()

        drawActiveDot(
            c,
            dotsStartX,
            y,
            activePosition,
            interpolator.getInterpolation(progress)
        )
    }
}
