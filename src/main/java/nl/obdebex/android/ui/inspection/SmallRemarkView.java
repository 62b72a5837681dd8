/*
 * Shows a compact summary of one Remark: an unsafe marker, the remark text or a placeholder, and a
 * photo picker bound to the same remark. A Realm change listener on the remark refreshes the view
 * after each change. setRemark moves that listener from the old remark to the new one before
 * passing the remark on to the picker. Views are looked up through the same id cache used by the
 * question row.
 */
package nl.obdebex.android.ui.inspection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.realm.RealmChangeListener;
import io.realm.RealmObject;

import java.util.HashMap;

import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.Remark;
import nl.obdebex.android.ui.shared.photoselection.PhotoPickerView;

public final class SmallRemarkView extends FrameLayout {
    /**
     * Stored here and forwarded to the photo picker.
     */
    private boolean complete;
    private Remark remark;
    /**
     * Refreshes the text views on each change to the current remark.
     */
    private final RealmChangeListener<Remark> remarkChangeListener;

    private HashMap viewCache;

    public SmallRemarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Created before inflation, so setRemark can always add and remove the same listener
        // instance.
        this.remarkChangeListener = changedRemark -> refreshViews();

        this.inflateLayout();
    }

    private final void inflateLayout() {
        inflate(this.getContext(), R.layout.small_remark_view, this);
    }

    public final void refreshViews() {
        Remark currentRemark = this.remark;
        // A null or deleted remark leaves the views as they last were.
        if (currentRemark != null && currentRemark.isValid()) {
            if (currentRemark.isUnsafe()) {
                TextView unsafe_text = (TextView) this.findCachedView(R.id.unsafeText);
                unsafe_text.setVisibility(View.VISIBLE);
            } else {
                TextView unsafe_text = (TextView) this.findCachedView(R.id.unsafeText);
                // INVISIBLE rather than GONE, so the unsafe label keeps its space and the layout
                // doesn't shift when the flag changes.
                unsafe_text.setVisibility(View.INVISIBLE);
            }

            TextView remark_text = (TextView) this.findCachedView(R.id.remarkText);

            // Show a placeholder when the remark has no text yet
            CharSequence text = currentRemark.getText();
            // Only null or empty text gets the placeholder. Whitespace-only text is shown as it
            // is.
            if ((text == null) || text.length() == 0) text = null;
            if (text == null) {
                text = this.getContext().getString(R.string.inspection_result_add_remark);
            }

            remark_text.setText(text);
        }
    }

    public final Remark getRemark() {
        return this.remark;
    }

    public final RealmChangeListener<Remark> getRemarkChangeListener() {
        return this.remarkChangeListener;
    }

    public final void setComplete(boolean complete) {
        this.complete = complete;

        ((PhotoPickerView) this.findCachedView(R.id.photoPicker)).setCompleted(complete);
    }

    public final void setRemark(Remark remark) {
        RealmObject previousRemark = this.remark;
        // Detaching from the old remark stops its changes from redrawing this view after a switch.
        if (previousRemark != null) previousRemark.removeChangeListener(this.remarkChangeListener);
        this.remark = remark;

        // A null remark is still passed to the picker and refreshViews, but refreshViews then
        // changes nothing.
        if (remark != null)
            remark.addChangeListener(this.remarkChangeListener);

        ((PhotoPickerView) this.findCachedView(R.id.photoPicker)).setRemark(this.remark);

        this.refreshViews();
    }

    /**
     * Works like the cache in InspectionQuestionView. It is public so the question row can reach
     * the inner photo picker.
     */
    public View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(i);

        if (view == null) {
            view = this.findViewById(i);
            this.viewCache.put(i, view);
        }

        return view;
    }
}
