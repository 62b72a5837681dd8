package nl.obdebex.android.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;

import nl.obdebex.android.R;

public class PhotoBinding extends PhotoBindingBase {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags = -1L;
    private final ConstraintLayout rootLayout;

    static {
        // The value 1 is this view's slot in the bound-views array, which is why the constructor
        // casts objects[1] to the image view.
        sViewsWithIds.put(R.id.photoView, 1);
    }

    public PhotoBinding(DataBindingComponent bindingComponent, View view) {
        // The array holds 2 entries: slot 0 is the root layout and slot 1 the photo view, matching
        // sViewsWithIds.
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 2, sIncludes, sViewsWithIds));
    }

    // Executes the pending bindings; this layout has no variables, so only the dirty flags are cleared.
    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
    }

    // Reports whether bindings are still pending.
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the dirty flag and then asks the binding to re-run, so hasPendingBindings() reports
     * pending work until executeBindings() clears it.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }

        requestRebind();
    }

    // No variables and no observed fields in this layout.
    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    private PhotoBinding(DataBindingComponent bindingComponent, View view, Object[] objects) {
        super(bindingComponent, view, 0, (ImageView) objects[1]);

        this.rootLayout = (ConstraintLayout) objects[0];
        this.rootLayout.setTag(null);

        // The root view must be registered with the binding before invalidateAll schedules the
        // first rebind.
        setRootTag(view);

        invalidateAll();
    }
}
