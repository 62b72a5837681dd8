/*
 * Shows a YouTube video full screen inside a WebView, with a close button that finishes the
 * activity. onCreate reads the video id and start time from the intent extras. Each onResume
 * registers a layout listener that removes itself after the first global layout and then calls
 * loadVideo. loadVideo passes the WebView and video id to letIfNotNull with WebViewSetup.
 * WebViewSetup writes an HTML page holding an embed iframe, enables JavaScript and installs a
 * chrome client whose FinishCallback ends the activity. The page is only loaded once the WebView
 * has been laid out.
 */
package nl.obdebex.android.ui.shared.videofullscreen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.HashMap;

import nl.obdebex.android.R;
import nl.obdebex.android.base.SplashActivity;
import nl.obdebex.android.util.ExtensionsKt;
import nl.obdebex.android.util.FullscreenChromeClient;

@SuppressLint("SetJavaScriptEnabled")
public final class FullScreenVideoActivity extends SplashActivity {
    /**
     * Maps view ids to views for findCachedView; it stays null until the first lookup.
     */
    private HashMap viewCache;
    public static final Companion companion = new Companion(null);
    /**
     * Read back through getStartTime when the embed URL is built; null when the intent carried no
     * extras.
     */
    private Integer  startTime = 0;
    private String   videoId   = null;

    /**
     * Returns the cached view for this id, or looks it up with findViewById and caches the result.
     * A null result is stored too, but because get then returns null the lookup runs again on
     * every call.
     */
    public View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(i);
        if (view != null) {
            return view;
        }
        view = findViewById(i);
        this.viewCache.put(i, view);
        return view;
    }

    /**
     * Static entry point that WebViewLayoutListener calls once the WebView has had its first
     * layout after a resume.
     */
    public static final void onWebViewLaidOut(FullScreenVideoActivity fullScreenVideoActivity) {
        fullScreenVideoActivity.loadVideo();
    }

    private final void loadVideo() {
        ExtensionsKt.letIfNotNull((WebView) findCachedView(R.id.webView), this.videoId, new WebViewSetup());
    }

    public final Integer getStartTime() {
        return this.startTime;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_full_screen_video);
        ((ImageView) findCachedView(R.id.closeButton)).setOnClickListener(new CloseClickListener());
        Intent intent = getIntent();
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        Bundle extras = intent.getExtras();
        // Absent extras leave videoId null, which loadVideo hands to letIfNotNull as it is.
        this.videoId = extras != null ? extras.getString("intent_youtubeId") : null;
        intent = getIntent();
        Intrinsics.checkExpressionValueIsNotNull(intent, "intent");
        extras = intent.getExtras();
        // Bundle.getInt yields 0 when the key is missing, so extras without a start time give 0
        // rather than null.
        this.startTime = extras !=null ? Integer.valueOf(extras.getInt("intent_startTime")) : null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebView webView = (WebView) findCachedView(R.id.webView);
        Intrinsics.checkExpressionValueIsNotNull(webView, "webView");
        // A new listener is added on every resume, so the video is loaded again after each return
        // to the foreground.
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new WebViewLayoutListener());
    }

    protected final class WebViewSetup extends Lambda implements Function2 {
        public final void configure(WebView webView, String youtubeId) {
            Intrinsics.checkParameterIsNotNull(webView, "webView");
            Intrinsics.checkParameterIsNotNull(youtubeId, "youtubeId");
            // The id and start time are appended to the embed URL, so id "abc" with start time 30
            // gives ".../embed/abc?start=30".
            String html = "<html><body style=\"margin: 0; background-color: black;\"><iframe style=\"width: 100%; height: 100%; float:left;\" width=\"100%\" height=\"100%\" src=\"https://www.youtube.com/embed/";
            html = html + youtubeId + "?start=" + FullScreenVideoActivity.this.getStartTime() + "\" frameborder=\"0\" allowfullscreen=\"allowfullscreen\"></iframe></body></html>";
            // The WebView fills its RelativeLayout parent.
            webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            WebSettings settings = webView.getSettings();
            Intrinsics.checkExpressionValueIsNotNull(settings, "webView.settings");
            settings.setJavaScriptEnabled(true);
            // Setting a plain WebViewClient keeps page navigation inside this WebView instead of
            // handing URLs to another app.
            webView.setWebViewClient(new WebViewClient());
            try {
                // The chrome client receives FinishCallback, which lets it close the activity.
                webView.setWebChromeClient(new FullscreenChromeClient(webView, new FinishCallback()));
            } catch (Exception e) {
                // ignored: the video still loads without the chrome client
            }
            // The page is passed as a string with the text/html type, so no file or network URL is
            // loaded for the wrapper itself.
            webView.loadData(html, "text/html", "utf-8");
        }

        WebViewSetup() {
            // The 2 is the arity of the function type, meaning invoke takes the WebView and the
            // id.
            super(2);
        }

        @Override
        public Object invoke(Object obj, Object obj2) {
            // Adapts the generic two-argument invoke to configure and returns Unit as Kotlin
            // function types require.
            configure((WebView) obj, (String) obj2);
            return Unit.INSTANCE;
        }
    }

    protected final class FinishCallback extends Lambda implements Function0 {
        public final void finishActivity() {
            FullScreenVideoActivity.this.finish();
        }

        FinishCallback() {
            // Arity 0, since invoke takes no arguments.
            super(0);
        }

        @Override
        public Object invoke() {
            finishActivity();
            return Unit.INSTANCE;
        }
    }

    public final class WebViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            WebView webView = (WebView) FullScreenVideoActivity.this.findCachedView(R.id.webView);
            Intrinsics.checkExpressionValueIsNotNull(webView, "webView");
            // Removing itself before loading makes the listener fire once per registration;
            // otherwise every later layout pass would reload the page.
            webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            FullScreenVideoActivity.onWebViewLaidOut(FullScreenVideoActivity.this);
        }
    }

    protected final class CloseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            FullScreenVideoActivity.this.finish();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
