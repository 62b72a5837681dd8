package nl.obdebex.android.ui.shared.photoselection;

import io.realm.RealmChangeListener;
import io.realm.RealmList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import nl.obdebex.android.model.objects.Photo;

/**
 * Hands photo list changes to a Kotlin-style function. Two wrappers of the same function are
 * equal, so a fresh wrapper removes the listener an earlier one registered.
 */
final class PhotosChangeListenerWrapper implements RealmChangeListener<RealmList<Photo>> {
    private final Function1<? super RealmList<Photo>, Unit> function;

    PhotosChangeListenerWrapper(Function1<? super RealmList<Photo>, Unit> function) {
        this.function = function;
    }

    @Override
    public void onChange(RealmList<Photo> photos) {
        function.invoke(photos);
    }

    @Override
    public boolean equals(Object other) {
        // Compared by identity, not equals: two different lambdas with the same body are different
        // listeners.
        return other instanceof PhotosChangeListenerWrapper && ((PhotosChangeListenerWrapper) other).function == function;
    }

    @Override
    public int hashCode() {
        // Equal wrappers hold the same function, so they always share this hash.
        return function.hashCode();
    }
}
