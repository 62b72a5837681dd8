package androidx.databinding;

import android.view.View;

import nl.obdebex.android.R;
import nl.obdebex.android.binding.PhotoBinding;

/**
 * The mapper the data-binding build step would generate for this app, written by hand: it maps
 * the one data-binding layout, photo_row (whose root carries the tag "layout/photo_row_0"), to
 * its binding class. DataBindingUtil loads this class by this name.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Both the layout id and the root tag must match; any other layout, or photo_row inflated
        // without its tag, yields null and is not bound.
        if (layoutId == R.layout.photo_row && "layout/photo_row_0".equals(view.getTag())) {
            return new PhotoBinding(component, view);
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Layouts with several root views are never mapped, so this always returns null.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // The inverse of the tag check above; any unknown tag gives 0.
        return "layout/photo_row_0".equals(tag) ? R.layout.photo_row : 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return id == 0 ? "_all" : null;
    }
}
