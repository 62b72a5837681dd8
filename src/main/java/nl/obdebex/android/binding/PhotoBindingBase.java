/*
 * Abstract data binding base for the photo layout: it passes the binding component, root view and
 * observed-field count to ViewDataBinding and exposes the photo ImageView.
 */
package nl.obdebex.android.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

public abstract class PhotoBindingBase extends ViewDataBinding {
    public final ImageView photoView;

    protected PhotoBindingBase(Object bindingComponent, View view, int localFieldCount, ImageView photoView) {
        super(bindingComponent, view, localFieldCount);

        this.photoView = photoView;
    }
}
