/*
 * Builds the view for one content block: it inflates a frame, fills or hides the title and
 * subtitle, picks a single body view from the block's first valid sub-block, and applies highlight
 * colors. The body can be a styled list, a text view, a meeting card with a details toggle, a
 * horizontally snapping photo strip with page dots, or a video. A video is either a YouTube iframe
 * in a WebView or a direct url played by an ExoPlayer. That player is held in a field and released
 * when the view is detached from the window.
 */
package nl.obdebex.android.ui.toolbox

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

import io.realm.Realm

import java.text.SimpleDateFormat
import java.util.Locale

import nl.obdebex.android.R
import nl.obdebex.android.model.objects.ContentBlock
import nl.obdebex.android.model.objects.ListBlock
import nl.obdebex.android.model.objects.Photo
import nl.obdebex.android.model.objects.PhotosBlock
import nl.obdebex.android.model.objects.ToolboxMeetingBlock
import nl.obdebex.android.ui.shared.videofullscreen.FullScreenVideoActivity
import nl.obdebex.android.util.FullscreenChromeClient
import nl.obdebex.android.util.setHtmlText

/**
 * The whole content is built once in the constructor from contentBlock; bindContent is private and
 * only called from init, so a changed block needs a new view.
 */
class ContentBlockView(context: Context, val contentBlock: ContentBlock) : FrameLayout(context) {
    // The player of a video block with a direct url; released when the view leaves the window.
    private var player: SimpleExoPlayer? = null

    init {
        inflate(context, R.layout.content_block, this)
        setPadding(0, 0, 0, context.resources.getDimensionPixelSize(R.dimen.content_block_bottom_padding))
        // bindContent must run after inflate because it looks up BLOCK_TITLE, BLOCK_SUBTITLE and
        // BLOCK_CONTENTS in the inflated layout.
        bindContent()
    }

    /**
     * Checks sub-blocks in a fixed order (list, video, photos, text, meeting) and returns the view
     * for the first one that is non-null and valid, so a block carrying several kinds shows only
     * the first; null means no body is added.
     */
    private fun createBlockView(block: ContentBlock): View? {
        val listBlock = block.listBlock
        if (listBlock != null && listBlock.isValid) {
            return createListView(listBlock, block)
        }

        val videoBlock = block.videoBlock
        if (videoBlock != null && videoBlock.isValid) {
            val youtubeId = videoBlock.youtubeid
            // A YouTube id takes precedence over a direct url; a valid video block with neither
            // falls through to the photos check.
            if (youtubeId != null) {
                return createYoutubeView(youtubeId, videoBlock.startTime())
            }

            val url = videoBlock.url
            if (url != null) {
                return createVideoView(url)
            }
        }

        val photosBlock = block.photosBlock
        if (photosBlock != null && photosBlock.isValid) {
            return createPhotosView(photosBlock)
        }

        val textBlock = block.textBlock
        if (textBlock != null && textBlock.isValid) {
            val textView = TextView(context)
            val baseColor = ContextCompat.getColor(context, if (block.highlighted) R.color.secondaryOnMainColor else R.color.primaryTextColor)
            // Keeps the base color's RGB but sets alpha to 165 of 255, about 65% opacity; list
            // items derive their color the same way, so both render alike.
            val textColor = Color.argb(165, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor))
            textView.setTextColor(textColor)

            textView.setHtmlText(textBlock.text)

            val mediumMargin = context.resources.getDimensionPixelSize(R.dimen.medium_margin)
            textView.setPadding(mediumMargin, 0, mediumMargin, 0)

            return textView
        }

        val meetingBlock = block.meetingBlock
        if (meetingBlock != null && meetingBlock.isValid) {
            return createMeetingView(meetingBlock)
        }

        return null
    }

    /**
     * One row per entry in listBlock.items, in order; an empty list yields an empty padded layout.
     */
    private fun createListView(listBlock: ListBlock, block: ContentBlock): View {
        val linearLayout = LinearLayout(context)
        linearLayout.orientation = LinearLayout.VERTICAL
        val mediumMargin = context.resources.getDimensionPixelSize(R.dimen.medium_margin)
        linearLayout.setPadding(mediumMargin, 0, mediumMargin, 0)

        for ((index, item) in listBlock.items.withIndex()) {
            // Inflated with linearLayout as parent only for layout params (attach false), then
            // added explicitly once styled.
            val listItem = LayoutInflater.from(context).inflate(R.layout.row_content_block_list_item, linearLayout, false)

            // Apply styling
            val baseColor = ContextCompat.getColor(context, if (block.highlighted) R.color.secondaryOnMainColor else R.color.primaryTextColor)
            val textColor = Color.argb(165, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor))
            listItem.findViewById<TextView>(R.id.ITEM_BULLET).setTextColor(textColor)
            listItem.findViewById<TextView>(R.id.ITEM_TITLE).setTextColor(textColor)

            // ordered and number both count from 1 (index 0 shows "1."), check and checkmark share
            // the check glyph, and any other type falls back to a bullet.
            val bullet = when (listBlock.type) {
                "bullet" -> "•"
                "ordered" -> "${index + 1}."
                "number" -> "${index + 1}."
                "check" -> "✔"
                "checkmark" -> "✔"
                else -> "•" // default bullet
            }

            listItem.findViewById<TextView>(R.id.ITEM_BULLET).text = bullet
            listItem.findViewById<TextView>(R.id.ITEM_TITLE).text = item

            linearLayout.addView(listItem)
        }

        return linearLayout
    }

    /**
     * Only reached once per view through bindContent, so the player field holds the single player
     * this view creates.
     */
    private fun createVideoView(url: String): View {
        val trackSelector = DefaultTrackSelector(context, AdaptiveTrackSelection.Factory())
        val player = SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build()
        this.player = player
        val playerView = PlayerView(context)
        playerView.player = player
        // Full width, with a fixed height from R.dimen.height4.
        playerView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.resources.getDimensionPixelSize(R.dimen.height4))

        val userAgent = Util.getUserAgent(context, "ObdeBex")
        val dataSourceFactory = DefaultDataSourceFactory(context, userAgent, null)
        val extractorsFactory: ExtractorsFactory = DefaultExtractorsFactory()
        // Streams the url as a single progressive file, using the default extractors to detect the
        // container format.
        val mediaSource: MediaSource = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(url)))

        player.setMediaSource(mediaSource)
        // prepare starts loading at once, but playback waits until playWhenReady is set, for
        // example by the PlayerView controls.
        player.prepare()

        val frameLayout = FrameLayout(context)
        frameLayout.addView(playerView)
        val mediumMargin = context.resources.getDimensionPixelSize(R.dimen.medium_margin)
        frameLayout.setPadding(mediumMargin, 0, mediumMargin, 0)
        return frameLayout
    }

    /**
     * Frees the player's decoder and network resources when the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        player?.release()
    }

    /**
     * The iframe is 240 CSS pixels high inside a WRAP_CONTENT WebView, and playback starts at the
     * given startTime offset.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun createYoutubeView(youtubeId: String, startTime: Int): View {
        val size = Point()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getSize(size)
        val youtubeVideoHtml = "<html><body><iframe width=\"100%\" height=\"240\" src=\"https://www.youtube.com/embed/$youtubeId?start=$startTime\" frameborder=\"0\" allowfullscreen=\"allowfullscreen\"></iframe></body></html>"
        val webView = WebView(context)
        webView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to
        // another app.
        webView.webViewClient = WebViewClient()
        // If setting up the chrome client throws, the exception is dropped and the video still
        // plays inline, just without the full-screen hand-off.
        try {
            // On a full-screen request, opens FullScreenVideoActivity with the same id and start
            // time under the intent_youtubeId and intent_startTime keys, so the receiving screen
            // must read those names.
            webView.webChromeClient = FullscreenChromeClient(webView) {
                val intent = Intent(context, FullScreenVideoActivity::class.java)
                intent.putExtra("intent_youtubeId", youtubeId)
                intent.putExtra("intent_startTime", startTime)
                context.startActivity(intent)
            }
        } catch (ignored: Exception) {
        }

        webView.loadData(youtubeVideoHtml, "text/html", "utf-8")

        return webView
    }

    private fun bindContent() {
        val contentBlock = this.contentBlock
        // An invalid Realm object (deleted, or its Realm closed) leaves the layout as inflated,
        // with no body.
        if (!contentBlock.isValid) {
            return
        }

        // Null or blank titles and subtitles are set to GONE so they take no space.
        if (!contentBlock.title.isNullOrBlank()) {
            findViewById<TextView>(R.id.BLOCK_TITLE).text = contentBlock.title
        } else {
            findViewById<TextView>(R.id.BLOCK_TITLE).visibility = View.GONE
        }

        if (!contentBlock.subtitle.isNullOrBlank()) {
            findViewById<TextView>(R.id.BLOCK_SUBTITLE).text = contentBlock.subtitle
        } else {
            findViewById<TextView>(R.id.BLOCK_SUBTITLE).visibility = View.GONE
        }

        val blockContents = createBlockView(contentBlock)
        if (blockContents != null) {
            findViewById<FrameLayout>(R.id.BLOCK_CONTENTS).addView(blockContents)
        }

        // Title, subtitle and background colors are applied after the body is built; the body
        // chose its own text color from block.highlighted inside createBlockView.
        if (contentBlock.highlighted) {
            findViewById<TextView>(R.id.BLOCK_TITLE).setTextColor(ResourcesCompat.getColor(resources, R.color.secondaryOnMainColor, null))
            findViewById<TextView>(R.id.BLOCK_SUBTITLE).setTextColor(ResourcesCompat.getColor(resources, R.color.secondaryOnMainColor, null))
            setBackgroundColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
        }
    }

    /**
     * Photos are resolved in the order of photosBlock.photos, one copy per photo.
     */
    fun createPhotosView(photosBlock: PhotosBlock): View {
        val scrollViewContainer = FrameLayout(context)
        val frameLayout = FrameLayout(context)

        // Add zoom hint
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val zoomHint = inflater.inflate(R.layout.row_photo_zoom, scrollViewContainer, false)

        val horizontalScrollView = RecyclerView(context)
        // Start padding is medium and end padding small; with clipToPadding off, items scroll
        // through the padding and the next photo peeks in at the edge.
        horizontalScrollView.setPadding(context.resources.getDimensionPixelSize(R.dimen.medium_margin), 0, context.resources.getDimensionPixelSize(R.dimen.small_margin), 0)
        horizontalScrollView.clipToPadding = false
        // The snap helper settles each fling on the item nearest the center, which keeps one photo
        // aligned as the page the dots report.
        LinearSnapHelper().attachToRecyclerView(horizontalScrollView)
        val photos = mutableListOf<Photo>()
        for (photo in photosBlock.photos) {
            // copyFromRealm detaches each photo, so the adapter's list does not read through the
            // live Realm objects.
            photos.add(Realm.getDefaultInstance().copyFromRealm(photo))
        }
        horizontalScrollView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        horizontalScrollView.adapter = PhotoAdapter(context, photos)

        // The decoration adds bottom space under each item and draws the page dots in it.
        horizontalScrollView.addItemDecoration(ListDotsDecoration(resources))

        frameLayout.addView(horizontalScrollView)
        // Added after the RecyclerView so the zoom hint draws on top of the photos.
        frameLayout.addView(zoomHint)

        return frameLayout
    }

    fun createMeetingView(meetingBlock: ToolboxMeetingBlock): View {
        val linearLayout = LinearLayout(context)
        linearLayout.orientation = LinearLayout.VERTICAL
        val mediumMargin = context.resources.getDimensionPixelSize(R.dimen.medium_margin)
        linearLayout.setPadding(mediumMargin, 0, mediumMargin, 0)

        // The Dutch locale gives Dutch month names for the full-month pattern; the time uses the
        // 24-hour HH:mm pattern.
        val dateFormat = SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("nl-NL"))
        val timeFormat = SimpleDateFormat("HH:mm", Locale.forLanguageTag("nl-NL"))

        val listItem = LayoutInflater.from(context).inflate(R.layout.row_content_block_meeting_item, linearLayout, false)

        // Flips MEETING_DETAILS_CONTAINER between GONE and VISIBLE, then sets the button label to
        // match the new state: the show text when hidden, the hide text when shown.
        val toggleDetails: () -> Unit = {
            val meetingDetailsSection = listItem.findViewById<RelativeLayout>(R.id.MEETING_DETAILS_CONTAINER)
            meetingDetailsSection.visibility = if (meetingDetailsSection.visibility == View.GONE) View.VISIBLE else View.GONE

            if (meetingDetailsSection.visibility == View.GONE) {
                listItem.findViewById<Button>(R.id.SHOW_BUTTON).setText(R.string.show_details_button_text)
            } else {
                listItem.findViewById<Button>(R.id.SHOW_BUTTON).setText(R.string.hide_details_button_text)
            }
        }

        // Date and time both come from meetingDate; any null field leaves that view with the
        // layout's default text.
        if (meetingBlock.meetingDate != null) {
            listItem.findViewById<TextView>(R.id.MEETING_DATE).text = dateFormat.format(meetingBlock.meetingDate)
            listItem.findViewById<TextView>(R.id.MEETING_TIME).text = timeFormat.format(meetingBlock.meetingDate)
        }
        if (meetingBlock.location != null) {
            listItem.findViewById<TextView>(R.id.MEETING_LOCATION).text = meetingBlock.location
        }
        if (meetingBlock.description != null) {
            listItem.findViewById<TextView>(R.id.MEETING_SUBJECT).text = meetingBlock.description
        }

        listItem.findViewById<Button>(R.id.SHOW_BUTTON).setOnClickListener { toggleDetails() }
        linearLayout.addView(listItem)

        return linearLayout
    }
}
