/*
 * A settings row that shows only a title and gives tap feedback from the current theme. The
 * constructor sets the background from the theme, inflates a title view, fills its text from the
 * view's XML attributes, and adds it as the row's only child.
 */
package nl.obdebex.android.ui.settings

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import nl.obdebex.android.R

class ActionSetting : LinearLayout {

    constructor(context: Context, attrs: AttributeSet?)
            : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle) {
        // Resolving with resolveRefs true turns the theme attribute into a drawable resource id,
        // so the ripple or highlight follows whichever theme the context uses.
        val typedValue = TypedValue()
        getContext().theme.resolveAttribute(
            android.R.attr.selectableItemBackground,
            typedValue,
            true
        )
        setBackgroundResource(typedValue.resourceId)

        // attachToRoot is false so the inflated TextView gets layout params for this parent
        // without being added yet. addView below adds it after its text is set.
        val titleView = LayoutInflater.from(context).inflate(
            R.layout.setting_title,
            this,
            false
        ) as TextView
        val attributes = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.ActionSetting,
            0,
            0
        )
        try {
            // If the title attribute is absent, getString returns null and the title shows as
            // empty.
            titleView.text = attributes.getString(R.styleable.ActionSetting_title)
        } finally {
            // The finally block returns the TypedArray even if reading the title throws.
            attributes.recycle()
        }
        addView(titleView)
    }
}
