/*
 * A FrameLayout that inflates a layout with a label view and a text view, fills both from XML
 * attributes when constructed, and keeps each string in a field beside its view. Each setter
 * stores the value and then pushes it into its child view, which it finds through a lazily built
 * id-to-view map so repeated lookups skip findViewById.
 */
package nl.obdebex.android.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import kotlin.text.StringsKt;

import java.util.HashMap;

import nl.obdebex.android.R;

public final class DoubleTextView extends FrameLayout {

    private HashMap viewCache;
    private String label;
    private String text;

    public DoubleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initLayout(attrs, 0);
    }

    private final void initLayout(final AttributeSet attrs, int defStyle) {

        // Inflating must come before the setters below, because they look up these child views by
        // id.
        ViewGroup.inflate(getContext(), R.layout.double_text_view, this);

        // Load styleable references
        TypedArray a  = getContext().obtainStyledAttributes(attrs, R.styleable.DoubleTextView,
                defStyle, 0);

        setLabel(a.getString(R.styleable.DoubleTextView_label));
        setText(a.getString(R.styleable.DoubleTextView_text));

        a.recycle();
    }

    public final String getLabel() {
        return label;
    }

    public final String getText() {
        return text;
    }

    /**
     * Unlike setText, this accepts null or blank values and writes them straight to the label
     * view.
     */
    public final void setLabel(String label) {
        this.label = label;

        TextView labelView = (TextView) findCachedView(R.id.labelView);
        labelView.setText(label);
    }

    public final void setText(String text) {
        boolean blank;
        // The block exits with blank false only for non-null text containing a non-whitespace
        // character, so null, "" and "  " all end as blank.
        blankCheck:
        {
            if(text != null) {
                if(!StringsKt.isBlank(text)) {
                    blank = false;
                    break blankCheck;
                }
            }

            blank = true;
        }
        // Null or blank values leave the current text unchanged
        if(!blank) {
            this.text = text;

            TextView textView = (TextView) findCachedView(R.id.textView);
            textView.setText(text);
        }
    }

    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }

        View view = (View) viewCache.get(id);
        // A null result is cached too, so a missing id is searched again on every call.
        if (view == null) {
            view = findViewById(id);

            viewCache.put(id, view);
        }

        return view;
    }
}
