package nl.obdebex.android.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.d_2;

import nl.obdebex.android.R;

public class PhotoBinding extends PhotoBindingBase {
    private static final ViewDataBinding.j_2 sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags = -1L;
    private final ConstraintLayout rootLayout;

    static {
        // The value 1 is this view's slot in the bound-views array, which is why the constructor
        // casts objects[1] to the image view.
        sViewsWithIds.put(R.id.photoView, 1);
    }

    public PhotoBinding(d_2 bindingComponent, View view) {
        // The array holds 2 entries: slot 0 is the root layout and slot 1 the photo view, matching
        // sViewsWithIds.
        this(bindingComponent, view, ViewDataBinding.p(bindingComponent, view, 2, sIncludes, sViewsWithIds));
    }

    // Executes the pending bindings; this layout has no variables, so only the dirty flags are cleared.
    @Override
    protected void g() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }

    // Reports whether bindings are still pending.
    @Override
    public boolean m() {
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the dirty flag and then asks the binding to re-run, so m() reports pending work until
     * g() clears it.
     */
    public void markDirty() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }

        s();
    }

    private PhotoBinding(d_2 bindingComponent, View view, Object[] objects) {
        super(bindingComponent, view, 0, (ImageView) objects[1]);

        this.rootLayout = (ConstraintLayout) objects[0];
        this.rootLayout.setTag(null);

        // The root view must be registered with the binding before markDirty schedules the first
        // rebind.
        t(view);

        markDirty();
    }
}
