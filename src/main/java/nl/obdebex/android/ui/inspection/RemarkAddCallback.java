/*
 * Adapts a fragment's showImageSourceDialog to the Kotlin Function1 that PhotoPickerView expects
 * for add clicks: invoke forwards the remark and returns Unit.
 */
package nl.obdebex.android.ui.inspection;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import nl.obdebex.android.model.objects.Remark;
import nl.obdebex.android.ui.shared.photoselection.PhotoPickerFragment;

final class RemarkAddCallback implements Function1<Remark, Unit> {
    /**
     * Receives every add click. It is set once in the constructor.
     */
    final PhotoPickerFragment photoPickerBaseFragment;

    public final void onAddClicked(Remark remark) {
        this.photoPickerBaseFragment.showImageSourceDialog(remark);
    }

    @Override
    public Unit invoke(Remark remark) {
        onAddClicked(remark);
        return Unit.INSTANCE;
    }

    RemarkAddCallback(PhotoPickerFragment photoPickerBaseFragment) {
        this.photoPickerBaseFragment = photoPickerBaseFragment;
    }
}
