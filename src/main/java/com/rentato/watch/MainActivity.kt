package com.rentato.watch

import android.Manifest
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.Outline
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.LruCache
import android.view.Gravity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The player screen: a station picker, a TV / Radio switch, a video stage, and
 * the latest news + about-us pulled from the station site.
 *
 * It is a thin UI over a [MediaController]: the actual playback lives in
 * [PlaybackService].
 *
 * The chosen station, mode and address are remembered in preferences.
 */
class MainActivity : ComponentActivity() {

    private val prefs by lazy { getSharedPreferences("watch", MODE_PRIVATE) }
    private fun getBase(): String {
        // Clearing the stored address brings back this default.
        return prefs.getString("base", null) ?: "https://stream.example"
    }

    private var lineup: Lineup? = null
    /**
     * -1 means no channel chosen; load() replaces it with the first channel.
     */
    private var chId = -1
    private var mode = Mode.TV

    private var controller: MediaController? = null
    private var connecting: ListenableFuture<MediaController>? = null
    /**
     * The key of the item given to the player, or null when none is set.
     */
    private var playing: String? = null

    private var poll: Job? = null
    private var news: Job? = null

    private lateinit var station: TextView
    private lateinit var chips: LinearLayout
    private lateinit var modeTv: Button
    private lateinit var modeRadio: Button
    private lateinit var stage: AspectRatioFrameLayout
    private lateinit var video: PlayerView
    private lateinit var radioPanel: View
    private lateinit var radioPlay: ImageButton
    private lateinit var radioState: TextView
    private lateinit var saver: Switch
    private lateinit var now: TextView
    internal lateinit var status: TextView

    /** Whether the video is currently filling the screen. */
    private var full = false

    /** Whether fullscreen crops to fill instead of fitting with black bars. */
    private var zoomed = false

    private var siteFor: String? = null
    private var siteInfo: SiteInfo? = null
    private var cat = 0

    /** Bitmap cache so logos and thumbnails are not re-fetched on rebind. */
    private val images = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)

        station = findViewById(R.id.station)
        chips = findViewById(R.id.chips)
        modeTv = findViewById(R.id.modeTv)
        modeRadio = findViewById(R.id.modeRadio)
        stage = findViewById(R.id.stage)
        video = findViewById(R.id.video)
        radioPanel = findViewById(R.id.radioPanel)
        radioPlay = findViewById(R.id.radioPlay)
        radioState = findViewById(R.id.radioState)
        now = findViewById(R.id.now)
        saver = findViewById(R.id.saver)
        status = findViewById(R.id.status)

        stage.setAspectRatio(16f / 9f)
        station.text = getString(R.string.app_name)
        chId = prefs.getInt("ch", -1)
        mode = if (prefs.getString("mode", "tv") == "radio") Mode.RADIO else Mode.TV
        // The first default follows whether the active network is metered; once stored, the stored
        // choice wins.
        saver.isChecked = prefs.getBoolean("saver", isMetered())
        zoomed = prefs.getBoolean("zoom", false)

        wirePinch()

        modeTv.setOnClickListener { setMode(Mode.TV) }
        modeRadio.setOnClickListener { setMode(Mode.RADIO) }

        saver.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("saver", checked).apply()
            // play() compares the new stream with the current one, so this restarts only if the
            // URL changes.
            play()
        }

        radioPlay.setOnClickListener {
            val c = controller ?: return@setOnClickListener
            when {
                c.isPlaying -> c.pause()
                // Nothing was ever set on the player, so resuming would play nothing.
                playing == null -> play() // a source has not been picked yet
                else -> c.play()
            }
        }

        findViewById<ImageButton>(R.id.fullscreen).setOnClickListener { setFull(!full) }
        findViewById<ImageButton>(R.id.settings).setOnClickListener { askAddress() }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (full) {
                        setFull(false)
                        return
                    }
                    // The callback is switched off before re-dispatching, so the default back
                    // handling runs instead of this one.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            },
        )
    }

    override fun onStart() {
        super.onStart()

        // PlaybackService outlives this screen. Connecting here, rather than in
        // onCreate, means we only hold the controller while the screen is on.
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        val ctrl = MediaController.Builder(this, token).buildAsync()
        connecting = ctrl
        // directExecutor runs the listener on the thread that completes the future; by then get()
        // returns at once.
        ctrl.addListener({
            // Cancelled by onStop before it connected; the future releases that controller.
            if (ctrl.isCancelled) return@addListener
            controller = ctrl.get()
            video.player = controller
            controller!!.addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (isPlaying) status.text = ""
                    showRadioState()
                }
            })
            // A blank media id counts as nothing playing. Matching the key here lets play() leave
            // a running item alone.
            playing = controller!!.currentMediaItem?.mediaId?.ifBlank { null }
            render()
            // Only pick a source once we know what is already playing, so
            // reopening the screen does not rebuild a media item that is on.
            play()
        }, MoreExecutors.directExecutor())

        // Keep reading the lineup while on screen, so "now playing" stays current
        // without rebinding the player.
        poll = lifecycleScope.launch {
            while (isActive) {
                load()
                delay(30_000)
            }
        }

        // Refresh the news every five minutes while on screen.
        news = lifecycleScope.launch {
            // The site is read once per start; later rounds only refresh news.
            loadSite()
            while (isActive) {
                delay(300_000)
                if (siteInfo != null) loadNews()
            }
        }
    }

    override fun onStop() {
        poll?.cancel()
        news?.cancel()
        // The view lets go of the player before the controller is released.
        video.player = null

        controller?.let { c ->
            // Pause video rather than let it run unseen; radio keeps playing.
            if (mode == Mode.TV) c.pause()
            c.release()
        }
        controller = null
        // A connection still pending is cancelled, which releases its controller.
        connecting?.cancel(false)
        super.onStop()
    }

    /** Reads the lineup and starts the right thing to play. */
    internal suspend fun load() {
        val base = getBase()
        val result = withContext(Dispatchers.IO) { lineupResult(base) }

        result.onSuccess { fresh ->
            val first = lineup == null
            lineup = fresh

            // A saved channel is kept only while the lineup still has it; an empty lineup gives
            // -1.
            if (fresh.channels.none { it.id == chId }) {
                chId = fresh.channels.firstOrNull()?.id ?: -1
            }

            // Fall back to whichever kind of stream the station actually has.
            current()?.let { c ->
                if (mode == Mode.TV && c.tv == null) mode = Mode.RADIO
                if (mode == Mode.RADIO && c.radio == null) mode = Mode.TV
            }

            // Only the unreachable message is cleared; other status text stays.
            if (status.text == getString(R.string.unreachable)) status.text = ""
            render()

            // First load always sets something going. After that only restart
            // the player if nothing is playing; a player the user paused stays paused.
            val paused = playing != null && controller?.playWhenReady == false
            if (first || controller?.isPlaying != true && !paused) play()
        }

        // Only report the server as unreachable if nothing was ever loaded.
        result.onFailure { if (lineup == null) status.text = getString(R.string.unreachable) }
    }

    /**
     * Null only without a lineup or with an empty channel list; an unknown chId falls back to the
     * first channel.
     */
    private fun current(): Channel? =
        lineup?.channels?.firstOrNull { it.id == chId } ?: lineup?.channels?.firstOrNull()

    /** Draws the station picker, the mode switch and the available panel. */
    private fun render() {
        val l = lineup
        station.text = l?.station ?: getString(R.string.app_name)

        chips.removeAllViews()
        // A single channel gets no chips.
        if (l != null && l.channels.size > 1) {
            for (c in l.channels) {
                val chip = Button(this, null, 0, R.style.Chip)
                chip.text = c.name
                chip.isSelected = c.id == current()?.id
                chip.setTextColor(getColor(if (chip.isSelected) R.color.bg else R.color.text))
                chip.setOnClickListener {
                    chId = c.id
                    prefs.edit().putInt("ch", c.id).apply()
                    render()
                    play()
                }
                val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(38))
                lp.marginEnd = dp(6)
                chips.addView(chip, lp)
            }
        }

        val c = current()
        // With current() falling back to the first channel, this only happens for an empty channel
        // list.
        if (l != null && c == null) {
            // A lineup with nothing on it would otherwise leave the screen
            // silent and blank with no explanation at all.
            status.text = getString(R.string.nothing)
            now.text = ""
            return
        }

        modeTv.isSelected = mode == Mode.TV
        modeRadio.isSelected = mode == Mode.RADIO
        // A mode the station does not have cannot be selected.
        modeTv.isEnabled = c?.tv != null
        modeRadio.isEnabled = c?.radio != null

        // INVISIBLE rather than GONE keeps the video's place in the layout.
        video.visibility = if (mode == Mode.TV) View.VISIBLE else View.INVISIBLE
        radioPanel.visibility = if (mode == Mode.RADIO) View.VISIBLE else View.GONE
        findViewById<View>(R.id.fullscreen).visibility =
            if (mode == Mode.TV) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.radioName).text = c?.name ?: ""
        now.text = c?.now?.let { getString(R.string.now_fmt, it) } ?: ""

        // The saver only applies to TV streams that have a light version.
        saver.visibility = if (mode == Mode.TV && c?.light != null && c.tv != null) {
            View.VISIBLE
        } else {
            View.GONE
        }

        showRadioState()
    }

    internal fun showRadioState() {
        val radioPlaying = controller?.isPlaying == true && mode == Mode.RADIO
        radioPlay.setImageResource(if (radioPlaying) R.drawable.ic_pause else R.drawable.ic_play)
        radioPlay.contentDescription = getString(if (radioPlaying) R.string.pause else R.string.play)
        radioState.text = getString(if (radioPlaying) R.string.radio_playing else R.string.radio_stopped)
    }

    private fun setMode(m: Mode) {
        val c = current() ?: return
        // The same rule that disables the mode buttons in render().
        if ((m == Mode.TV && c.tv == null) || (m == Mode.RADIO && c.radio == null)) return

        mode = m
        prefs.edit().putString("mode", if (m == Mode.RADIO) "radio" else "tv").apply()
        // The fullscreen button is hidden in radio mode, so fullscreen is left here.
        if (m == Mode.RADIO && full) setFull(false)

        // Ask for notifications only once radio is chosen.
        if (m == Mode.RADIO) askNotifications()

        render()
        play()
    }

    /** Gives the player whatever should now be on. */
    private fun play() {
        val c = controller ?: return
        val ch = current() ?: return
        // Null means the channel has no stream for this mode.
        val url = Streams.pick(ch, mode, saver.isChecked)

        if (url == null) {
            c.stop()
            playing = null
            status.text = getString(if (mode == Mode.RADIO) R.string.no_radio else R.string.no_tv)
            return
        }

        // The key joins mode and URL, e.g. "TV <url>". It changes when the channel, the mode or
        // the saver choice gives a different stream, and it doubles as the media id read back in
        // onStart.
        val key = "${mode.name} $url"
        // Same key and a player that is not idle means this item is already loaded, so it is only
        // resumed. Idle (stopped or failed) forces a rebuild.
        if (key == playing && c.playbackState != Player.STATE_IDLE) {
            if (!c.playWhenReady) c.play()
            return
        }
        playing = key
        status.text = getString(R.string.connecting)

        val meta = MediaMetadata.Builder()
            .setTitle(ch.now ?: ch.name)
            .setArtist(ch.name)
            .setStation(lineup?.station ?: ch.name)
            .setIsPlayable(true)
            .setMediaType(
                if (mode == Mode.RADIO) MediaMetadata.MEDIA_TYPE_RADIO_STATION
                else MediaMetadata.MEDIA_TYPE_TV_CHANNEL,
            )
            .build()

        c.setMediaItem(
            MediaItem.Builder()
                .setMediaId(key)
                .setUri(url)
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .setMediaMetadata(meta)
                // Stay four seconds behind the live edge.
                .setLiveConfiguration(
                    MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(4_000).build(),
                )
                .build(),
        )
        c.prepare()
        c.play()
    }

    /** Maximises the video in landscape, or restores the normal layout. */
    private fun setFull(on: Boolean) {
        full = on
        // Sensor landscape allows either landscape direction; unspecified hands rotation back to
        // the system.
        requestedOrientation = if (on)
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        val insets = WindowInsetsControllerCompat(window, window.decorView)
        WindowCompat.setDecorFitsSystemWindows(window, !on)
        // The cutout setting exists from API 28 on.
        if (Build.VERSION.SDK_INT >= 28) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = if (on)
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                else
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            }
        }

        // Switching `fitsSystemWindows` on a live view does not re-dispatch the
        // insets with the new behaviour - the padding already on the view just
        // stays. Clearing it by hand is immediate; re-applying is what makes it
        // stick once the window change has actually happened.
        val rootView = findViewById<View>(R.id.root)
        rootView.fitsSystemWindows = !on
        // In fullscreen the video reaches under the cutout and bars.
        if (on) rootView.setPadding(0, 0, 0, 0)
        rootView.requestApplyInsets()

        if (on) {
            insets.hide(WindowInsetsCompat.Type.systemBars())
            // Hidden bars come back briefly on a swipe and hide again.
            insets.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            insets.show(WindowInsetsCompat.Type.systemBars())
        }

        // Everything but the video goes, so the picture gets the whole screen.
        for (id in intArrayOf(
            R.id.header,
            R.id.chipsScroll,
            R.id.modes,
            R.id.scroll,
        )) {
            findViewById<View>(id).visibility = if (on) View.GONE else View.VISIBLE
        }

        // The stage fills the screen in fullscreen and follows the width otherwise;
        // the picture is only cropped when zoom is on.
        stage.resizeMode = if (on)
            AspectRatioFrameLayout.RESIZE_MODE_FILL
        else
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
        // Crop is used only in fullscreen; the normal layout always fits.
        video.resizeMode = if (on && zoomed)
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        else
            AspectRatioFrameLayout.RESIZE_MODE_FIT

        val lp = stage.layoutParams
        lp.height = if (on) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        stage.layoutParams = lp

        findViewById<ImageButton>(R.id.fullscreen).setImageResource(
            if (on) R.drawable.ic_fullscreen_exit else R.drawable.ic_fullscreen,
        )
    }

    /** Switches fullscreen between fit and fill, remembering the choice. */
    private fun setZoom(on: Boolean) {
        // Does nothing outside fullscreen or when nothing changes, so no toast is shown for a
        // no-op.
        if (!full || on == zoomed) return
        zoomed = on
        prefs.edit().putBoolean("zoom", on).apply()
        video.resizeMode = if (on)
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        else
            AspectRatioFrameLayout.RESIZE_MODE_FIT
        Toast.makeText(this, if (on) R.string.zoom_fill else R.string.zoom_fit, Toast.LENGTH_SHORT).show()
    }

    // ── Pinch ──────────────────────────────────────────────────────────────

    /** Pinch the picture in fullscreen to flip between fit and fill. */
    private fun wirePinch() {
        val pinch = ScaleGestureDetector(
            this,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // Product of every scale step in one pinch, reset at each start. Two steps of 1.05
                // give 1.1025, past 1.08, so fill; anything between 0.92 and 1.08 changes nothing.
                var total = 1f

                override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
                    total = 1f
                    // Returning false here makes the detector ignore the rest of this gesture, so
                    // outside fullscreen nothing is scaled.
                    return full // portrait keeps pinch free for the page
                }

                override fun onScale(d: ScaleGestureDetector): Boolean {
                    total *= d.scaleFactor
                    return true
                }

                override fun onScaleEnd(d: ScaleGestureDetector) {
                    when {
                        total > 1.08f -> setZoom(true)
                        total < 0.92f -> setZoom(false)
                    }
                }
            },
        )

        // Double-tap to flip as well. Only claimed in fullscreen, so
        // double-tapping in portrait still reaches the player.
        val tap = GestureDetector(
            this,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onDoubleTap(e: MotionEvent): Boolean {
                    if (!full) return false
                    setZoom(!zoomed)
                    return true
                }
            },
        )

        // The pinch detector is fed every event, even double taps, so its state stays whole.
        // Returning true keeps the event from the player's own touch handling.
        video.setOnTouchListener { _, event ->
            pinch.onTouchEvent(event)
            // Two fingers scale the picture rather than reach the player.
            tap.onTouchEvent(event) || event.pointerCount > 1 || pinch.isInProgress
        }
    }

    // ── Networking ─────────────────────────────────────────────────────────

    /** Fetches a URL's body as text off the main thread. */
    private suspend fun fetchText(url: String): String? =
        withContext(Dispatchers.IO) { fetchTextBody(url) }

    /** Reads the lineup at `$base/streams.json`; fails when nothing comes back or it does not parse. */
    private fun lineupResult(base: String): Result<Lineup> = runCatching {
        Streams.parse(base, fetchTextBody("$base/streams.json") ?: throw IOException("no lineup at $base"))
    }

    /** The body of a GET as text, or null on any failure or a non-2xx answer. */
    private fun fetchTextBody(url: String): String? = fetchBytes(url)?.toString(Charsets.UTF_8)

    /** Downloads and decodes an image, subsampled to at most [maxW] pixels wide; null on failure. */
    private fun loadBitmap(url: String, maxW: Int): Bitmap? {
        val bytes = fetchBytes(url) ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        while (bounds.outWidth > maxW * sample) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }

    /** Blocking GET of a body, with timeouts; null on any failure or a non-2xx answer. */
    private fun fetchBytes(url: String): ByteArray? = runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        try {
            if (conn.responseCode !in 200..299) null else conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }.getOrNull()

    /**
     * Loads an image off the main thread, at most [maxW] pixels wide,
     * and keeps it in the bitmap cache.
     */
    private fun loadImage(url: String?, into: ImageView, maxW: Int) {
        url ?: return // no URL - leave the view empty

        // The tag is set before the cache check so a late load for the old URL sees the mismatch.
        into.tag = url // so a view being reused cannot show a stale image

        images.get(url)?.let {
            into.setImageBitmap(it)
            return
        }
        lifecycleScope.launch {
            // A failed load leaves the view as it was and is not cached, so the next call tries
            // again.
            val bmp = withContext(Dispatchers.IO) { loadBitmap(url, maxW) } ?: return@launch
            images.put(url, bmp)
            // The row may have been reused for a different item while the
            // bitmap was coming in - only paint it where it still belongs.
            if (into.tag == url) into.setImageBitmap(bmp)
        }
    }

    /** Opens a URL in whatever the phone thinks a browser is. */
    private fun open(url: String) {
        // With no app to open the link, the tap does nothing.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    // ── The station site ───────────────────────────────────────────────────

    /**
     * Reads the station's own name, logo and about-us from the API on the
     * same host as the stream.
     */
    internal suspend fun loadSite() {
        val base = getBase()
        val url = "$base/api/v1/public/site"
        val raw = fetchText(url)

        // A body that fails to parse is treated as no site.
        val info = raw?.let { runCatching { Site.parseInfo(it) }.getOrNull() }
        // Remembers which address the site came from; loadNews reads from this, not from the
        // current setting.
        siteFor = base
        siteInfo = info

        val box = findViewById<View>(R.id.siteBox)
        val about = findViewById<View>(R.id.aboutBox)
        val logo = findViewById<ImageView>(R.id.logo)

        // Also the result when the fetch fails or the address has no site API.
        if (info == null) {
            // A station with no site to read from hides the site sections.
            box.visibility = View.GONE
            about.visibility = View.GONE
            logo.visibility = View.GONE
            return
        }

        info.logo?.let {
            logo.visibility = View.VISIBLE
            loadImage(it, logo, dp(76))
        }

        box.visibility = View.VISIBLE
        findViewById<TextView>(R.id.moreNews).setOnClickListener { open(info.site) }

        renderCats()
        loadNews()
        renderAbout(info)
    }

    /**
     * Truncates: 76 dp at density 2.75 gives 209 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun renderCats() {
        val info = siteInfo ?: return
        val bar = findViewById<LinearLayout>(R.id.cats)
        bar.removeAllViews()

        // An "All" chip with id 0 always comes first, ahead of the station's categories.
        for ((id, name) in listOf(0 to getString(R.string.all)) + info.categories) {
            val chip = Button(this, null, 0, R.style.Chip)
            // "LOCAL NEWS" becomes "Local news".
            chip.text = name.lowercase().replaceFirstChar { it.titlecase() }
            chip.textSize = 13f
            chip.isSelected = id == cat
            chip.setTextColor(getColor(if (chip.isSelected) R.color.bg else R.color.text))
            chip.setPadding(dp(14), 0, dp(14), 0)
            chip.setOnClickListener {
                cat = id
                renderCats()
                lifecycleScope.launch { loadNews() }
            }
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(34),
            )
            lp.marginEnd = dp(6)
            bar.addView(chip, lp)
        }
    }

    /** Reads the news for the chosen category and lists it. */
    internal suspend fun loadNews() {
        val base = siteFor ?: return
        val want = cat
        // Category 0 is the "All" chip and sends no filter.
        val suffix = if (want > 0) "?cat=$want" else ""
        val raw = fetchText("$base/api/v1/public/news$suffix") ?: return
        val list = runCatching { Site.parseNews(raw) }.getOrNull() ?: return

        // A category tapped while this was in flight must not get overwritten
        // by rows that now belong to the previous one.
        if (want != cat) return

        val box = findViewById<LinearLayout>(R.id.newsList)
        box.removeAllViews()

        if (list.isEmpty()) {
            box.addView(TextView(this).apply {
                text = this@MainActivity.getString(R.string.no_news)
                setTextColor(this@MainActivity.getColor(R.color.muted))
                setPadding(0, dp(12), 0, dp(12))
            })
            return
        }

        for (item in list) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(R.drawable.card_bg)
                setPadding(dp(8), dp(8), dp(10), dp(8))
                isClickable = true
                isFocusable = true
                foreground = getDrawable(android.R.drawable.list_selector_background)
                setOnClickListener { open(item.link) }
            }

            val thumb = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(0xFF1B2232.toInt())
                // Round it without a library - outline clipping is free.
                clipToOutline = true
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(v: View, o: Outline) {
                        // Uses the size at outline time, so the 8 dp corners follow the laid-out
                        // thumbnail.
                        o.setRoundRect(0, 0, v.width, v.height, dp(8).toFloat())
                    }
                }
            }
            row.addView(thumb, LinearLayout.LayoutParams(dp(116), dp(66)))
            // Decoded at twice the 116 dp box width.
            loadImage(item.image, thumb, dp(232))

            val col = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, 0, 0)
            }
            col.addView(TextView(this).apply {
                text = item.title
                setTextColor(this@MainActivity.getColor(R.color.text))
                textSize = 15f
                maxLines = 3
                ellipsize = TextUtils.TruncateAt.END
                setTypeface(typeface, Typeface.BOLD)
            })
            col.addView(TextView(this).apply {
                text = Site.ago(item.date)
                setTextColor(this@MainActivity.getColor(R.color.muted))
                textSize = 12f
                setPadding(0, dp(3), 0, 0)
            })
            row.addView(col, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            lp.bottomMargin = dp(8)
            box.addView(row, lp)
        }
    }

    private fun renderAbout(s: SiteInfo) {
        val box = findViewById<View>(R.id.aboutBox)
        val list = findViewById<LinearLayout>(R.id.contactList)
        list.removeAllViews()

        fun row(text: String, link: String?) {
            val v = TextView(this).apply {
                this.text = text
                textSize = 15f
                setPadding(0, dp(7), 0, dp(7))
                setTextColor(getColor(if (link != null) R.color.text else R.color.muted))
                if (link != null) {
                    setOnClickListener { open(link) }
                    background = getDrawable(android.R.drawable.list_selector_background)
                }
            }
            list.addView(v)
        }

        s.address?.let { row("\uD83D\uDCCD  $it", null) }
        s.phone?.let {
            // The dial link keeps only digits and '+': "+12 345 67-89" dials "+123456789".
            row("\uD83D\uDCDE  $it", "tel:" + it.filter { c -> c.isDigit() || c == '+' })
        }
        s.whatsapp?.let { row("\uD83D\uDCAC  WhatsApp", it) }
        s.email?.let { row("\u2709\uFE0F  $it", "mailto:$it") }
        s.facebook?.let { row("Facebook", it) }
        s.youtube?.let { row("YouTube", it) }
        s.instagram?.let { row("Instagram", it) }

        // With no about text and no contact rows, the whole section is hidden.
        if (s.about == null && list.childCount == 0) {
            box.visibility = View.GONE
            return
        }

        findViewById<TextView>(R.id.aboutTitle).text =
            getString(R.string.about_fmt, s.name ?: getString(R.string.app_name))

        val text = findViewById<TextView>(R.id.aboutText)
        text.text = s.about ?: ""
        text.visibility = if (s.about != null) View.VISIBLE else View.GONE

        box.visibility = View.VISIBLE
    }

    /** Turning the phone to landscape while watching TV goes fullscreen. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only TV mode goes fullscreen on turning, and not again once fullscreen.
        if (
            mode == Mode.TV &&
            newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE &&
            !full
        ) {
            setFull(true)
        }
    }

    // ── Address entry ──────────────────────────────────────────────────────

    /** Lets the viewer point the app at a different server address. */
    private fun askAddress() {
        val input = EditText(this).apply {
            // Shows only a stored address; with the default in use the field starts empty.
            setText(prefs.getString("base", "") ?: "")
            hint = getString(R.string.address_hint)
            setSingleLine(true)
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.settings)
            .setView(input)
            .setPositiveButton(R.string.save) { _, _ ->
                val typed = input.text.toString()
                // A blank entry falls back to the default address.
                if (typed.isBlank()) {
                    prefs.edit().remove("base").apply()
                } else {
                    // Keep the old address if the new one is unusable.
                    val clean = Streams.normalizeBase(typed) ?: run {
                        status.text = getString(R.string.address_bad)
                        return@setPositiveButton
                    }
                    prefs.edit().putString("base", clean).apply()
                }
                // Start over with the new address.
                lineup = null
                // Clearing the key makes play() build the item again even if the URL is unchanged.
                playing = null
                controller?.stop()
                lifecycleScope.launch { load() }
            }
            .setNeutralButton(R.string.address_reset) { _, _ ->
                prefs.edit().remove("base").apply()
                lineup = null
                playing = null
                controller?.stop()
                lifecycleScope.launch { load() }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun askNotifications() {
        // Notification permission is asked for at run time only from API 33.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    private fun isMetered(): Boolean =
        (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).isActiveNetworkMetered
}
