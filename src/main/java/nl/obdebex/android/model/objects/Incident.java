/*
 * Models one reported incident as a Realm object that Gson maps to and from JSON: id, date, type
 * and cause, victim and measures text, coordinates and address, the owning subscription holder,
 * status flags and an attached Remark. Getters and setters for stored fields route through
 * realmGet$/realmSet$ accessors so a Realm proxy can back them with the database. The static block
 * fills string constants that match the persisted field names, plus three state labels that
 * getState returns after reading the isModified and isComplete flags and the Remark's photos.
 * deleteCascade passes the Remark on to the shared cascade helper.
 */
package nl.obdebex.android.model.objects;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.Date;

import nl.obdebex.android.cascade.CascadeDeletable;
import nl.obdebex.android.cascade.ExcludeField;
import nl.obdebex.android.cascade.RealmCascadeKt;

public class Incident extends RealmObject implements CascadeDeletable {

    /**
     * Exposes each static name string through a getter; the marker-taking constructor only
     * delegates to the private one so that the single shared Companion instance can be created
     * here.
     */
    public static final Companion Companion = new Companion(null);
    private static String ADDRESS;
    private static String CAUSE;
    private static String CAUSE_COMMENT;
    private static String DATE;
    private static String DELETED;
    private static String ID;
    /**
     * ISCOMPLETE and ISMODIFIED are public, unlike the other name constants, so they can also be
     * read directly as static fields.
     */
    public static String ISCOMPLETE;
    public static String ISMODIFIED;
    private static String ISNEW;
    private static String LATITUDE;
    private static String LONGITUDE;
    private static String MAATREGELEN;
    private static String REMARK;
    private static String SLACHTOFFER;
    /**
     * The three STATE_ strings are not field names but the labels that getState returns.
     */
    private static String STATE_FAILED;
    private static String STATE_MODIFIED;
    private static String STATE_RECEIVED;
    private static String SUBSCRIPTIONHOLDER;
    private static String TYPE;
    private static String _NAME;
    private String address;
    @SerializedName("cause")
    private String cause;
    @SerializedName("cause_comment")
    private String causeComment;
    private Date date;
    /**
     * Boxed Long, so an incident that has no id yet holds null rather than 0.
     */
    @SerializedName("id")
    private Long id;
    @SerializedName("complete")
    private boolean isComplete;
    @SerializedName("deleted")
    private boolean isDeleted;
    @ExcludeField
    private boolean isModified;
    @SerializedName("isnew")
    private boolean isNew;
    /**
     * Boxed Doubles, so missing coordinates stay null; the JSON keys are "lat" and "lon".
     */
    @SerializedName("lat")
    private Double latitude;
    @SerializedName("lon")
    private Double longitude;
    @SerializedName("maatregelen")
    private String maatregelen;
    /**
     * The Remark holds the photos that getState inspects, and it is the only linked object that
     * deleteCascade forwards.
     */
    private Remark remark;
    @SerializedName("slachtoffer")
    private String slachtoffer;
    /**
     * Marked transient, so both Gson and Realm skip it: it is neither serialized nor stored.
     */
    private transient String state;
    @SerializedName("subscriptionholder")
    private Long subscriptionHolder;
    @SerializedName("type")
    private String type;

    public static final class Companion {
        private Companion() {
        }

        public final String getADDRESS() {
            return Incident.ADDRESS;
        }

        public final String getCAUSE() {
            return Incident.CAUSE;
        }

        public final String getCAUSE_COMMENT() {
            return Incident.CAUSE_COMMENT;
        }

        public final String getDATE() {
            return Incident.DATE;
        }

        public final String getDELETED() {
            return Incident.DELETED;
        }

        public final String getID() {
            return Incident.ID;
        }

        public final String getISCOMPLETE() {
            return Incident.ISCOMPLETE;
        }

        public final String getISMODIFIED() {
            return Incident.ISMODIFIED;
        }

        public final String getISNEW() {
            return Incident.ISNEW;
        }

        public final String getLATITUDE() {
            return Incident.LATITUDE;
        }

        public final String getLONGITUDE() {
            return Incident.LONGITUDE;
        }

        public final String getMAATREGELEN() {
            return Incident.MAATREGELEN;
        }

        public final String getREMARK() {
            return Incident.REMARK;
        }

        public final String getSLACHTOFFER() {
            return Incident.SLACHTOFFER;
        }

        public final String getSTATE_FAILED() {
            return Incident.STATE_FAILED;
        }

        public final String getSTATE_MODIFIED() {
            return Incident.STATE_MODIFIED;
        }

        public final String getSTATE_RECEIVED() {
            return Incident.STATE_RECEIVED;
        }

        public final String getSUBSCRIPTIONHOLDER() {
            return Incident.SUBSCRIPTIONHOLDER;
        }

        public final String getTYPE() {
            return Incident.TYPE;
        }

        public final String get_NAME() {
            return Incident._NAME;
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    static {
        // Each constant is the Java field name it refers to, not the JSON key; for example DELETED
        // is "isDeleted" although the JSON key is "deleted", and CAUSE_COMMENT is "causeComment"
        // rather than "cause_comment".
        String addressKey = "address";
        ADDRESS = addressKey;
        CAUSE = "cause";
        CAUSE_COMMENT = "causeComment";
        DATE = "date";
        DELETED = "isDeleted";
        ID = "id";
        ISCOMPLETE = "isComplete";
        ISMODIFIED = "isModified";
        ISNEW = "isNew";
        LATITUDE = "latitude";
        LONGITUDE = "longitude";
        MAATREGELEN = "maatregelen";
        REMARK = "remark";
        SLACHTOFFER = "slachtoffer";
        STATE_FAILED = "state_failed";
        STATE_MODIFIED = "state_modified";
        STATE_RECEIVED = "state_received";
        SUBSCRIPTIONHOLDER = "subscriptionHolder";
        TYPE = "type";
        // _NAME carries the class name "Incident" rather than a field name.
        String tableName = "Incident";
        _NAME = tableName;
        _NAME = tableName;
        ID = "id";
        DATE = "date";
        REMARK = "remark";
        ISCOMPLETE = "isComplete";
        ISMODIFIED = "isModified";
        SLACHTOFFER = "slachtoffer";
        TYPE = "type";
        CAUSE = "cause";
        CAUSE_COMMENT = "causeComment";
        MAATREGELEN = "maatregelen";
        SUBSCRIPTIONHOLDER = "subscriptionHolder";
        LATITUDE = "latitude";
        LONGITUDE = "longitude";
        ADDRESS = addressKey;
        ISNEW = "isNew";
        DELETED = "isDeleted";
        STATE_MODIFIED = "state_modified";
        STATE_RECEIVED = "state_received";
        STATE_FAILED = "state_failed";
    }

    /**
     * Only the Remark is forwarded to RealmCascadeKt.deleteFromRealmCascade; the Incident's own
     * row is not removed here. The null check covers an Incident whose Remark was set to null
     * through setRemark.
     */
    @Override
    public void deleteCascade() {
        Remark remark = realmGet$remark();
        if (remark != null) {
            RealmCascadeKt.deleteFromRealmCascade(remark);
        }
    }

    public final String getAddress() {
        return realmGet$address();
    }

    public final String getCause() {
        return realmGet$cause();
    }

    public final String getCauseComment() {
        return realmGet$causeComment();
    }

    public final Date getDate() {
        return realmGet$date();
    }

    public final Long getId() {
        return realmGet$id();
    }

    public final Double getLatitude() {
        return realmGet$latitude();
    }

    public final Double getLongitude() {
        return realmGet$longitude();
    }

    public final String getMaatregelen() {
        return realmGet$maatregelen();
    }

    public final Remark getRemark() {
        return realmGet$remark();
    }

    public final String getSlachtoffer() {
        return realmGet$slachtoffer();
    }

    /**
     * Derives the state from stored data on each call. An Incident that is complete and not
     * modified is received. Otherwise it is failed when any photo in its Remark reports isInvalid,
     * and modified in every other case, including a null Remark or photo list. Example: isComplete
     * false, isModified false, photos [valid, invalid] gives "state_failed"; the same with both
     * photos valid gives "state_modified"; isComplete true and isModified false gives
     * "state_received" without looking at the photos.
     */
    public final String getState() {
        boolean hasInvalidPhoto = false;
        // A modified Incident is never reported as received, even when it is also complete.
        if (realmGet$isModified() || !realmGet$isComplete()) {
            Remark remark = realmGet$remark();
            if (remark != null) {
                RealmList<Photo> photos = remark.getPhotos();
                if (photos != null) {
                    // Collects one flag per photo and then asks whether any of them is true; the
                    // list is sized to the photo count so it does not need to grow.
                    ArrayList<Boolean> invalidFlags = new ArrayList<>(photos.size());
                    for (Photo photo : photos) {
                        // Each photo is asked isInvalid on its own; an empty photo list yields no
                        // true flag, so the result is modified, not failed.
                        invalidFlags.add(photo.isInvalid());
                    }
                    if (invalidFlags.contains(true)) {
                        hasInvalidPhoto = true;
                    }
                }
            }
            return hasInvalidPhoto ? STATE_FAILED : STATE_MODIFIED;
        }
        return STATE_RECEIVED;
    }

    public final Long getSubscriptionHolder() {
        return realmGet$subscriptionHolder();
    }

    public final String getType() {
        return realmGet$type();
    }

    public final boolean isComplete() {
        return realmGet$isComplete();
    }

    public final boolean isDeleted() {
        return realmGet$isDeleted();
    }

    public final boolean isModified() {
        return realmGet$isModified();
    }

    /** The same flag under the property name Kotlin callers use. */
    public final boolean getModified() {
        return realmGet$isModified();
    }

    public final boolean isNew() {
        return realmGet$isNew();
    }

    /**
     * When the instance is a Realm proxy, its object context is injected first, so the accessors
     * the proxy overrides are ready before the Remark default is written.
     */
    public Incident() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Every new Incident gets its own empty Remark, so getRemark is non-null until
        // setRemark(null) is called and deleteCascade has a Remark to forward.
        realmSet$remark(new Remark());
    }

    public final void setAddress(String address) {
        realmSet$address(address);
    }

    public final void setCause(String cause) {
        realmSet$cause(cause);
    }

    public final void setCauseComment(String causeComment) {
        realmSet$causeComment(causeComment);
    }

    /**
     * Writes the isComplete flag, which getState reads together with isModified.
     */
    public final void setComplete(boolean complete) {
        realmSet$isComplete(complete);
    }

    public final void setDate(Date date) {
        realmSet$date(date);
    }

    public final void setDeleted(boolean deleted) {
        realmSet$isDeleted(deleted);
    }

    public final void setId(Long id) {
        realmSet$id(id);
    }

    public final void setLatitude(Double latitude) {
        realmSet$latitude(latitude);
    }

    public final void setLongitude(Double longitude) {
        realmSet$longitude(longitude);
    }

    public final void setMaatregelen(String maatregelen) {
        realmSet$maatregelen(maatregelen);
    }

    /**
     * Setting modified to true makes getState report modified or failed even for a complete
     * Incident.
     */
    public final void setModified(boolean modified) {
        realmSet$isModified(modified);
    }

    public final void setNew(boolean isNew) {
        realmSet$isNew(isNew);
    }

    public final void setRemark(Remark remark) {
        realmSet$remark(remark);
    }

    public final void setSlachtoffer(String slachtoffer) {
        realmSet$slachtoffer(slachtoffer);
    }

    public final void setState(String state) {
        this.state = state;
    }

    public final void setSubscriptionHolder(Long subscriptionHolder) {
        realmSet$subscriptionHolder(subscriptionHolder);
    }

    public final void setType(String type) {
        realmSet$type(type);
    }

    /**
     * The realmGet$ and realmSet$ accessors below read and write the fields directly; the
     * stored-field getters and setters above always go through them, which lets a Realm proxy
     * override them and reach the database instead.
     */
    public String realmGet$address() {
        return this.address;
    }

    public String realmGet$cause() {
        return this.cause;
    }

    public String realmGet$causeComment() {
        return this.causeComment;
    }

    public Date realmGet$date() {
        return this.date;
    }

    public Long realmGet$id() {
        return this.id;
    }

    public boolean realmGet$isComplete() {
        return this.isComplete;
    }

    public boolean realmGet$isDeleted() {
        return this.isDeleted;
    }

    public boolean realmGet$isModified() {
        return this.isModified;
    }

    public boolean realmGet$isNew() {
        return this.isNew;
    }

    public Double realmGet$latitude() {
        return this.latitude;
    }

    public Double realmGet$longitude() {
        return this.longitude;
    }

    public String realmGet$maatregelen() {
        return this.maatregelen;
    }

    public Remark realmGet$remark() {
        return this.remark;
    }

    public String realmGet$slachtoffer() {
        return this.slachtoffer;
    }

    public Long realmGet$subscriptionHolder() {
        return this.subscriptionHolder;
    }

    public String realmGet$type() {
        return this.type;
    }

    public void realmSet$address(String address) {
        this.address = address;
    }

    public void realmSet$cause(String cause) {
        this.cause = cause;
    }

    public void realmSet$causeComment(String causeComment) {
        this.causeComment = causeComment;
    }

    public void realmSet$date(Date date) {
        this.date = date;
    }

    public void realmSet$id(Long id) {
        this.id = id;
    }

    public void realmSet$isComplete(boolean isComplete) {
        this.isComplete = isComplete;
    }

    public void realmSet$isDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void realmSet$isModified(boolean isModified) {
        this.isModified = isModified;
    }

    public void realmSet$isNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void realmSet$latitude(Double latitude) {
        this.latitude = latitude;
    }

    public void realmSet$longitude(Double longitude) {
        this.longitude = longitude;
    }

    public void realmSet$maatregelen(String maatregelen) {
        this.maatregelen = maatregelen;
    }

    public void realmSet$remark(Remark remark) {
        this.remark = remark;
    }

    public void realmSet$slachtoffer(String slachtoffer) {
        this.slachtoffer = slachtoffer;
    }

    public void realmSet$subscriptionHolder(Long subscriptionHolder) {
        this.subscriptionHolder = subscriptionHolder;
    }

    public void realmSet$type(String type) {
        this.type = type;
    }
}
