/*
 * Holds one latitude/longitude pair as a Realm object, read from and written to JSON under the
 * keys "lat" and "lon". Every getter and setter goes through the realmGet$/realmSet$ accessors, so
 * a Realm proxy subclass can send them to the database while an unmanaged instance just uses its
 * own fields. The Companion hands out the field-name strings that the static block sets up.
 */
package nl.obdebex.android.model.objects;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import nl.obdebex.android.cascade.CascadeDeletable;

public class GpsLocation extends RealmObject implements CascadeDeletable {

    public static final Companion Companion = new Companion(null);
    private static String LATITUDE;
    private static String LONGITUDE;
    /**
     * Primitive doubles, so an unset coordinate reads as 0.0 rather than null, unlike the boxed
     * Double coordinates in Incident.
     */
    @SerializedName("lat")
    private double latitude;
    @SerializedName("lon")
    private double longitude;

    public static final class Companion {
        private Companion() {
        }

        public final String getLATITUDE() {
            return GpsLocation.LATITUDE;
        }

        public final String getLONGITUDE() {
            return GpsLocation.LONGITUDE;
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    static {
        String latitudeKey = "latitude";
        LATITUDE = latitudeKey;
        LONGITUDE = "longitude";
        LATITUDE = latitudeKey;
        LONGITUDE = "longitude";
    }

    /**
     * A GPS point links to no other objects, so there is nothing further to pass on for deletion.
     */
    @Override
    public void deleteCascade() {
    }

    public final double getLatitude() {
        return realmGet$latitude();
    }

    public final double getLongitude() {
        return realmGet$longitude();
    }

    public GpsLocation() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public final void setLatitude(double latitude) {
        realmSet$latitude(latitude);
    }

    public final void setLongitude(double longitude) {
        realmSet$longitude(longitude);
    }

    public double realmGet$latitude() {
        return this.latitude;
    }

    public double realmGet$longitude() {
        return this.longitude;
    }

    public void realmSet$latitude(double latitude) {
        this.latitude = latitude;
    }

    public void realmSet$longitude(double longitude) {
        this.longitude = longitude;
    }
}
