package nl.obdebex.android.model.objects;

import f.e0.f_2;
import f.e0.h_2;

import io.realm.RealmObject;
import io.realm.e2;
import io.realm.internal.RealmObjectProxy;

import nl.obdebex.android.cascade.CascadeDeletable;

/**
 * Realm model for an embedded video given by a url and a YouTube id. It owns no related objects,
 * so deleteCascade has nothing to delete.
 */
public class VideoBlock extends RealmObject implements CascadeDeletable, e2 {

    private String url;
    private String youtubeid;

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final String getURL() {
            return URL;
        }

        public final String getYOUTUBEID() {
            return YOUTUBEID;
        }
    }

    private static String URL = "url";
    private static String YOUTUBEID = "youtubeid";

    public VideoBlock() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public final String getUrl() {
        return realmGet$url();
    }
    public final String getYoutubeid() {
        return realmGet$youtubeid();
    }

    public final void setUrl(String param) {
        this.realmSet$url(param);
    }

    public final void setYoutubeid(String param) {
        this.realmSet$youtubeid(param);
    }

    // Start offset in seconds taken from the "t=" parameter of the url, 0 if absent
    public final int startTime() {
        // Takes the first run of digits after "t=" anywhere in the url. A null url becomes the
        // text "null" and gives no match, so the result is 0.
        f_2 match = h_2.b(new h_2("t=([0-9]+)"), String.valueOf(this.realmGet$url()),0,2,null);

        // Group 1 holds only digits, so parsing fails only when the value overflows int. For
        // example, "...?t=95" returns 95.
        return match != null ? Integer.parseInt((String) match.b().a().a().get(1)) : 0;
    }

    @Override
    public void deleteCascade() {
    }

    @Override
    public String realmGet$url() {
        return this.url;
    }

    @Override
    public String realmGet$youtubeid() {
        return this.youtubeid;
    }

    @Override
    public void realmSet$url(String url) {
        this.url = url;
    }

    @Override
    public void realmSet$youtubeid(String youtubeid) {
        this.youtubeid = youtubeid;
    }
}
