/*
 * Adapts the photo-tap callback for the test fragment: when invoked with a remark and one of its
 * photos, it asks the fragment to show that photo full screen, passing false as the third
 * argument.
 */
package nl.obdebex.android.ui.shared.photoselection;

import android.view.View;

import io.realm.Realm;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import nl.obdebex.android.model.objects.Photo;
import nl.obdebex.android.model.objects.Remark;

final class RemarkPhotoClickHandler extends Lambda implements Function2 {
    final Realm realm;
    final TestActivity.TestPhotoFragment fragment;
    final View view;

    public final void invoke(Remark remark, Photo photo) {
        fragment.showFullScreenPhoto(remark, photo, false);
    }

    @Override
    public Object invoke(Object o, Object o1) {
        invoke((Remark) o, (Photo) o1);
        return Unit.INSTANCE;
    }

    RemarkPhotoClickHandler(Realm realm, TestActivity.TestPhotoFragment fragment, View view) {
        super(2);
        this.realm = realm;
        this.fragment = fragment;
        this.view = view;
    }
}
