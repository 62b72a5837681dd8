/*
 * Provides a horizontally scrolling strip of photo thumbnails for a remark, sized by a styled
 * attribute. The constructor reads the size, fixes the strip height to the matching dimension and
 * creates the adapter. The remark, the completed flag and both click callbacks are held by that
 * adapter, and this view's getters and setters pass straight through to it.
 */
package nl.obdebex.android.ui.shared.photoselection;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import nl.obdebex.android.R;
import nl.obdebex.android.model.objects.Photo;
import nl.obdebex.android.model.objects.Remark;

public final class PhotoPickerView extends RecyclerView {
    private boolean large;
    private final PhotoSelectionAdapter adapter;

    public PhotoPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The attribute array is recycled in finally so it is released even if reading the value
        // throws.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PhotoPickerView, 0, 0);
        try {
            // Only the value 1 selects the large size; 0, any other value or an absent attribute
            // gives the normal size.
            large = array.getInteger(R.styleable.PhotoPickerView_pickerSize, 0) == 1;
        } finally {
            array.recycle();
        }
        // Width fills the parent; height is one thumbnail tall, large or normal.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources()
                .getDimensionPixelSize(large ? R.dimen.photo_selection_size_large : R.dimen.photo_selection_size)));
        LinearLayoutManager manager = new LinearLayoutManager(context);
        // The thumbnails scroll sideways.
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(manager);
        // The adapter receives the same size choice so its tiles match the strip height.
        adapter = new PhotoSelectionAdapter(context, large);
        setAdapter(adapter);
    }

    public PhotoPickerView(Context context, AttributeSet attrs) {
        // Used when inflating from XML; a defStyleAttr of 0 means no default style attribute.
        this(context, attrs, 0);
    }

    public final boolean getCompleted() {
        return adapter.getCompleted();
    }

    public final boolean getLarge() {
        return large;
    }

    public final Function1<Remark, Unit> getOnAddClickListener() {
        return adapter.getOnAddClickListener();
    }

    public final Function2<Remark, Photo, Unit> getOnPhotoClickListener() {
        return adapter.getOnPhotoClickListener();
    }

    public final Remark getRemark() {
        return adapter.getRemark();
    }

    public final void setCompleted(boolean completed) {
        adapter.setCompleted(completed);
    }

    public final void setLarge(boolean large) {
        this.large = large;
    }

    public final void setOnAddClickListener(Function1<? super Remark, Unit> listener) {
        adapter.setOnAddClickListener(listener);
    }

    public final void setOnPhotoClickListener(Function2<? super Remark, ? super Photo, Unit> listener) {
        adapter.setOnPhotoClickListener(listener);
    }

    public final void setRemark(Remark remark) {
        adapter.setRemark(remark);
    }
}
