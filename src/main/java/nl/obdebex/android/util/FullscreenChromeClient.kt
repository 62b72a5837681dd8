package nl.obdebex.android.util

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * A WebChromeClient for a page with an embedded video: when the page asks to show its player full
 * screen, the request is declined in the WebView and onFullscreen is called instead, so the caller
 * decides what full screen means (open the full-screen video screen, or close it again).
 */
class FullscreenChromeClient(private val webView: WebView, private val onFullscreen: () -> Unit) : WebChromeClient() {
    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // Reporting the custom view as already hidden declines it, so the page leaves its
        // full-screen state while onFullscreen decides.
        callback?.onCustomViewHidden()
        onFullscreen()
    }
}
