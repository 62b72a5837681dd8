/*
 * Describes an address (name, street, zip code, city and country) with an optional linked
 * GpsLocation, as a Realm object. Getters and setters for stored fields go through
 * realmGet$/realmSet$ so a Realm proxy can back them. getFullLocation builds a five-line display
 * text from those fields on each call, and deleteCascade forwards the linked GpsLocation to the
 * shared cascade helper. The Companion returns name constants for country, gps, name, street and
 * zip code.
 */
package nl.obdebex.android.model.objects;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;


import nl.obdebex.android.cascade.CascadeDeletable;
import nl.obdebex.android.cascade.RealmCascadeKt;

public class Location extends RealmObject implements CascadeDeletable {

    public static final Companion Companion = new Companion(null);
    private static String COUNTRY;
    private static String GPS;
    private static String NAME;
    private static String STREET;
    private static String ZIPCODE;
    private String city;
    private String country;
    /**
     * Transient, so neither Gson nor Realm serializes or stores it.
     */
    private transient String fullLocation;
    /**
     * The linked GpsLocation may be null, which deleteCascade and callers of getGps must allow
     * for.
     */
    private GpsLocation gps;
    private String name;
    private String street;
    /**
     * The JSON key is "zip", while the Java field and the ZIPCODE constant use "zipCode".
     */
    @SerializedName("zip")
    private String zipCode;

    public static final class Companion {
        private Companion() {
        }

        public final String getCOUNTRY() {
            return Location.COUNTRY;
        }

        public final String getGPS() {
            return Location.GPS;
        }

        public final String getNAME() {
            return Location.NAME;
        }

        public final String getSTREET() {
            return Location.STREET;
        }

        public final String getZIPCODE() {
            return Location.ZIPCODE;
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    static {
        String countryKey = "country";
        COUNTRY = countryKey;
        GPS = "gps";
        NAME = "name";
        STREET = "street";
        ZIPCODE = "zipCode";
        NAME = "name";
        STREET = "street";
        ZIPCODE = "zipCode";
        COUNTRY = countryKey;
        GPS = "gps";
    }

    /**
     * Only the linked GpsLocation is forwarded to RealmCascadeKt.deleteFromRealmCascade; without a
     * GPS point nothing is passed on.
     */
    @Override
    public void deleteCascade() {
        GpsLocation gpsLocation = realmGet$gps();
        if (gpsLocation != null) {
            RealmCascadeKt.deleteFromRealmCascade(gpsLocation);
        }
    }

    public final String getCity() {
        return realmGet$city();
    }

    public final String getCountry() {
        return realmGet$country();
    }

    /**
     * Joins name, street, zip code, city and country with newlines, always producing five lines; a
     * null part becomes an empty line. Example: name "Depot", street null, zip "1234 AB", city
     * "Utrecht", country null gives "Depot\n\n1234 AB\nUtrecht\n".
     */
    public final String getFullLocation() {
        String nameText = realmGet$name();
        if (nameText == null) {
            nameText = "";
        }
        String streetText = realmGet$street();
        if (streetText == null) {
            streetText = "";
        }
        String zipCodeText = realmGet$zipCode();
        if (zipCodeText == null) {
            zipCodeText = "";
        }
        String cityText = realmGet$city();
        if (cityText == null) {
            cityText = "";
        }
        String countryText = realmGet$country();
        if (countryText == null) {
            countryText = "";
        }
        // String.format with %s would print "null" for a null argument, which the substitutions
        // above prevent.
        return String.format("%s\n%s\n%s\n%s\n%s", nameText, streetText, zipCodeText, cityText, countryText);
    }

    public final GpsLocation getGps() {
        return realmGet$gps();
    }

    public final String getName() {
        return realmGet$name();
    }

    public final String getStreet() {
        return realmGet$street();
    }

    public final String getZipCode() {
        return realmGet$zipCode();
    }

    public final void setCity(String city) {
        realmSet$city(city);
    }

    public final void setCountry(String country) {
        realmSet$country(country);
    }

    public final void setFullLocation(String fullLocation) {
        this.fullLocation = fullLocation;
    }

    public final void setGps(GpsLocation gpsLocation) {
        realmSet$gps(gpsLocation);
    }

    public final void setName(String name) {
        realmSet$name(name);
    }

    public final void setStreet(String street) {
        realmSet$street(street);
    }

    public final void setZipCode(String zipCode) {
        realmSet$zipCode(zipCode);
    }

    public Location() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // The transient fullLocation starts as an empty string rather than null.
        this.fullLocation = "";
    }

    /**
     * These accessors use the fields directly; the stored-field getters and setters above always
     * call them, so a Realm proxy can put database access in their place.
     */
    public String realmGet$city() {
        return this.city;
    }

    public String realmGet$country() {
        return this.country;
    }

    public GpsLocation realmGet$gps() {
        return this.gps;
    }

    public String realmGet$name() {
        return this.name;
    }

    public String realmGet$street() {
        return this.street;
    }

    public String realmGet$zipCode() {
        return this.zipCode;
    }

    public void realmSet$city(String city) {
        this.city = city;
    }

    public void realmSet$country(String country) {
        this.country = country;
    }

    public void realmSet$gps(GpsLocation gpsLocation) {
        this.gps = gpsLocation;
    }

    public void realmSet$name(String name) {
        this.name = name;
    }

    public void realmSet$street(String street) {
        this.street = street;
    }

    public void realmSet$zipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
