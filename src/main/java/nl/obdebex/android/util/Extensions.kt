/*
 * Holds small helpers used across the app. Most are extensions on views, text views, activities
 * and contexts for listeners, margins, keyboard handling and HTML text. The rest handle reverse
 * geocoding, app metadata, URL query parsing and null- or validity-guarded blocks over Realm
 * objects. Each helper stands alone.
 */
package nl.obdebex.android.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.text.Editable
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import io.realm.RealmObject
import java.io.IOException
import java.net.URL
import java.net.URLDecoder
import nl.obdebex.android.R

fun TextView.addAfterTextChangedListener(listener: ((text: String) -> Unit)?)
{
    addTextChangedListener(object : AfterTextWatcher() {
        override fun afterTextChanged(editable: Editable?)
        {
            // A null editable is passed on as the text "null", since toString on a null receiver
            // yields that string.
            listener?.invoke(editable.toString())
        }
    })
}

fun View.animateAlpha(alpha: Float, duration: Long, callback: () -> Unit)
{
    // setListener replaces any listener already set on this view's property animator.
    animate().alpha(alpha).setDuration(duration).setListener(object : AnimatorListenerAdapter()
    {
        override fun onAnimationEnd(animation: Animator)
        {
            super.onAnimationEnd(animation)
            callback()
        }
    })
}

fun getAddress(context: Context, latitude: Double, longitude: Double): String?
{
    var addresses: List<Address>?

    try { addresses = Geocoder(context).getFromLocation(latitude, longitude, 1) }
    catch(e: IOException) { Log.e("getAddresses", "getFromLocation: ${e.message}"); return null }

    // Null also when no address came back or the first one has no address lines; otherwise only
    // its first line is returned.
    return if(addresses?.isNotEmpty() == true && addresses[0].maxAddressLineIndex >= 0)
        addresses[0].getAddressLine(0) else null
}

fun Context.getMetaData(key: String): String?
{
    // Null when the package is unknown, when there is no metadata bundle (the NullPointerException
    // from calling on it is caught), or when the key is absent.
    return try {
        val ai = packageManager
            .getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        val bundle = ai.metaData
        bundle.getString(key)
    } catch(e: PackageManager.NameNotFoundException) { null }
    catch(e: NullPointerException) { null }
}

fun parseQueryMap(url: URL): Map<String, String>
{
    val query_pairs = mutableMapOf<String, String>()
    // Trailing empty segments from a query ending in "&" are dropped, so they don't reach the
    // split below. A URL without a query gives an empty map.
    val pairs = (url.query ?: "").split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
    for(pair in pairs)
    {
        // A pair without "=" is left out. A repeated key keeps its last value.
        val idx = pair.indexOf("=")
        if (idx < 0) continue
        // Only the first "=" splits, so "k=a=b" maps k to "a=b"; both parts are URL-decoded, so
        // "+" and "%20" become spaces.
        val key = URLDecoder.decode(pair.substring(0, idx), "UTF-8")
        val value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
        query_pairs[key] = value
    }
    return query_pairs
}

fun Activity.hideKeyboard()
{
    // Without a focused view in the window nothing is hidden.
    val currentView = window.currentFocus
    if(currentView != null)
    {
        val imm = (getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager
        imm.hideSoftInputFromWindow(currentView.windowToken, 0)
    }
}

fun View.setOnKeyboardToggleListener(onToggle: (Boolean) -> Unit)
{
    viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener
    {
        // Runs on every layout pass and is never removed, so onToggle is called repeatedly, often
        // with the same value. Example: a 2000 px root whose visible frame spans 0 to 1200 gives a
        // difference of 800.
        override fun onGlobalLayout()
        {
            val visibleFrame = Rect()
            this@setOnKeyboardToggleListener.getWindowVisibleDisplayFrame(visibleFrame)

            val minKeyboardHeight = context.resources.getDimensionPixelSize(R.dimen.min_keyboard_height)

            // The keyboard is considered open when it hides more than the minimum keyboard height
            val heightDiff = rootView.height - (visibleFrame.bottom - visibleFrame.top)
            if(heightDiff > minKeyboardHeight) onToggle(true) else onToggle(false)
        }
    })
}

/**
 * The result is null either when a value is missing or when the block itself returns null.
 */
fun <T1 : Any, T2 : Any, R> letIfNotNull(value1: T1?, value2: T2?, block: (T1, T2) -> R?): R? =
    if(value1 != null && value2 != null) block(value1, value2) else null

/**
 * Both objects must be non-null and still valid, otherwise the block is skipped and null is
 * returned.
 */
fun <T1 : RealmObject, T2 : RealmObject, R> T1?.letIfValid(value2: T2?, block: (T1, T2) -> R?): R? =
    if(this?.isValid == true && value2?.isValid == true) block(this, value2) else null

/**
 * The one-object form: the block runs only while the object is still valid; otherwise null.
 */
fun <T : RealmObject, R> T?.letIfValid(block: (T) -> R?): R? = if(this?.isValid == true) block(this) else null

/**
 * Uses compact HTML mode from API 24 (N) on, and the older single-argument form before that.
 */
fun TextView.setHtmlText(text: String) = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
    setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT))
else @Suppress("DEPRECATION") setText(Html.fromHtml(text))

fun View.setMargin(margin: Int)
{
    // The cast throws when the view's layout params are not margin params; assigning them back
    // makes the change take effect.
    val lp = layoutParams as ViewGroup.MarginLayoutParams
    lp.setMargins(margin, margin, margin, margin)
    layoutParams = lp
}

fun View.setMarginBottom(margin: Int)
{
    val lp = layoutParams as ViewGroup.MarginLayoutParams
    lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, margin)
    layoutParams = lp
}

fun View.setMarginTop(margin: Int)
{
    val lp = layoutParams as ViewGroup.MarginLayoutParams
    lp.setMargins(lp.leftMargin, margin, lp.rightMargin, lp.bottomMargin)
    layoutParams = lp
}

/**
 * A managed object is copied out of its Realm into a detached copy; an unmanaged one is returned
 * as it is.
 */
fun <T : RealmObject> T.unmanagedObject(): T = when(isManaged)
{
    true -> realm.copyFromRealm(this)
    false -> this
}
