/*
 * Groups a list of Photo objects as a Realm block. The list is created empty in the constructor
 * and reached only through realmGet$/realmSet$ so a Realm proxy can back it, and deleteCascade
 * passes the whole list to the cascade helper. The Companion returns the field-name constant
 * "photos".
 */
package nl.obdebex.android.model.objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import nl.obdebex.android.cascade.CascadeDeletable;
import nl.obdebex.android.cascade.RealmCascadeKt;

public class PhotosBlock extends RealmObject implements CascadeDeletable {

    public static final Companion Companion = new Companion(null);
    private static String PHOTOS;
    private RealmList<Photo> photos;

    public static final class Companion {
        private Companion() {
        }

        public final String getPHOTOS() {
            return PhotosBlock.PHOTOS;
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    static {
        String photosKey = "photos";
        PHOTOS = photosKey;
        PHOTOS = photosKey;
    }

    @Override
    public void deleteCascade() {
        // Hands the entire photo list, possibly empty, to RealmCascadeKt.deleteAllFromRealmCascade
        // in one call.
        RealmCascadeKt.deleteAllFromRealmCascade(realmGet$photos());
    }

    public final RealmList<Photo> getPhotos() {
        return realmGet$photos();
    }

    public PhotosBlock() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // The list is empty by default, so getPhotos is non-null until setPhotos(null) is called.
        realmSet$photos(new RealmList());
    }

    public final void setPhotos(RealmList<Photo> photos) {
        realmSet$photos(photos);
    }

    public RealmList realmGet$photos() {
        return this.photos;
    }

    public void realmSet$photos(RealmList photos) {
        this.photos = photos;
    }
}
