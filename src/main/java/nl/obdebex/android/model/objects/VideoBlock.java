/*
 * Persists a video reference as a Realm object holding a url and a YouTube id, and derives a
 * playback start offset from the url.
 */
package nl.obdebex.android.model.objects;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import nl.obdebex.android.cascade.CascadeDeletable;

public class VideoBlock extends RealmObject implements CascadeDeletable {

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

    /**
     * Leaves both fields null; the only setup done here is the proxy context.
     */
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

    public final void setUrl(String url) {
        this.realmSet$url(url);
    }

    public final void setYoutubeid(String youtubeid) {
        this.realmSet$youtubeid(youtubeid);
    }

    // Start offset in seconds taken from the "t=" parameter of the url, 0 if absent
    public final int startTime() {
        // A null url becomes the text "null" through String.valueOf, which has no match, so the
        // result is 0. The first match wins, and "t=" can also be the end of a longer parameter
        // name: "?start=15" gives 15, and "?t=90&x=1" gives 90.
        MatchResult match = new Regex("t=([0-9]+)").find(String.valueOf(this.realmGet$url()), 0);

        // Group 1 is the digit run. A run beyond int range makes parseInt throw
        // NumberFormatException.
        return match != null ? Integer.parseInt(match.getGroupValues().get(1)) : 0;
    }

    /**
     * Owns no related objects, so there is nothing to cascade.
     */
    @Override
    public void deleteCascade() {
    }

    public String realmGet$url() {
        return this.url;
    }

    public String realmGet$youtubeid() {
        return this.youtubeid;
    }

    public void realmSet$url(String url) {
        this.url = url;
    }

    public void realmSet$youtubeid(String youtubeid) {
        this.youtubeid = youtubeid;
    }
}
