/*
 * Adapts the add-tile callback for the test fragment: when invoked with a remark, it asks the
 * fragment to show its image source dialog for that remark.
 */
package nl.obdebex.android.ui.shared.photoselection;

import android.view.View;

import io.realm.Realm;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import nl.obdebex.android.model.objects.Remark;

final class RemarkAddClickHandler extends Lambda implements Function1 {
    final Realm realm;
    final TestActivity.TestPhotoFragment fragment;
    final View view;

    public final void invoke(Remark remark) {
        fragment.showImageSourceDialog(remark);
    }

    @Override
    public Object invoke(Object o) {
        invoke((Remark) o);
        return Unit.INSTANCE;
    }

    RemarkAddClickHandler(Realm realm, TestActivity.TestPhotoFragment fragment, View view) {
        super(1);
        this.realm = realm;
        this.fragment = fragment;
        this.view = view;
    }
}
