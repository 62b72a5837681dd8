/*
 * A section header for a settings screen. It stacks a thin divider line above a title taken from
 * the view's XML attributes, with top padding above both. After each layout, a header that is the
 * first child of its parent drops its divider and padding. That way, only headers that follow
 * other content are visually separated.
 */
package nl.obdebex.android.ui.settings

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import nl.obdebex.android.R

class SettingHeader : LinearLayout {

    constructor(context: Context, attrs: AttributeSet?)
            : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle) {
        // Vertical orientation puts the divider, added first, above the title.
        orientation = VERTICAL

        val titleView = LayoutInflater.from(context).inflate(
            R.layout.setting_header,
            this,
            false
        ) as TextView
        val attributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.SettingHeader,
            0,
            0
        )
        try {
            titleView.text = attributes.getString(R.styleable.SettingHeader_title)
        } finally {
            attributes.recycle()
        }
        // The divider fills the full width, with its height and colour taken from resources. It
        // must stay at index 0, because onLayout removes child 0 when it strips the divider.
        addView(View(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.dividerGreyLight))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen.divider_height)
            )
        })
        // This top gap sits above the divider. onLayout resets it to zero together with removing
        // the divider.
        setPadding(0, resources.getDimensionPixelSize(R.dimen.divider_margin), 0, 0)
        addView(titleView)
    }

    /**
     * Worked example: the first header in a parent has the children divider and title, so the
     * count is 2. Index 0 is removed, which leaves only the title. On later layout passes
     * childCount is 1, so the title is never removed.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The first header in its parent needs no divider: remove it and reset padding
        if (parent != null) {
            val parent = parent as ViewGroup
            // Requiring exactly two children keeps the check from running again once the divider
            // is gone.
            if (parent.getChildAt(0) == this && childCount == 2) {
                removeViewAt(0)
                setPadding(0, 0, 0, 0)
            }
        }
    }
}
