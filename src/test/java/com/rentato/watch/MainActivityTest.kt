/*
 * Drives MainActivity end to end in Robolectric against a private copy of the station data. Each
 * test opens the screen with open(), acts through clicks, touch events, dialogs or configuration
 * changes, then checks preferences, the player's current media id and the server's request log.
 * Expected media ids are "TV " or "RADIO " followed by a feed URL from feed(). Tests that depend
 * on the app's periodic lineup poll move the main looper 30 s ahead, then pump until the change
 * shows.
 */
package com.rentato.watch

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import station.StationServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Casts every child to Button; any other child type throws ClassCastException.
     */
    private fun MainActivity.chips(id: Int) = findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) as Button } }
    /**
     * Throws NoSuchElementException if no chip has that text.
     */
    private fun MainActivity.chip(id: Int, name: String) = chips(id).first { it.text == name }
    /**
     * Checks only the view's own visibility, not its parents'.
     */
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun feed(path: String) = "${stub.base}/live/$path.m3u8"

    @Test
    fun opensOnTheFirstChannelAndPlaysIt() {
        val a = open()
        assertEquals("Riverside TV", a.text(R.id.station))
        assertEquals(listOf("Riverside One", "Riverside Sport", "Riverside Music"), a.chips(R.id.chips).map { it.text })
        assertTrue(a.chip(R.id.chips, "Riverside One").isSelected)
        assertEquals("Now: Morning News", a.text(R.id.now))
        // Robolectric's network is metered, so the saver starts on and the light feed plays.
        assertTrue(playing("TV " + feed("one/light")))
        // Checks real playback through the host's MP3 decoder, not just the chosen item.
        assertTrue(Host.pump(8_000) { player.isPlaying && a.status.text.isEmpty() })
    }

    @Test
    fun savedChannelAndModeAreRestored() {
        // The values are written before open() so the activity reads them as it starts.
        Host.prefs().edit().putInt("ch", 2).putString("mode", "radio").commit()
        val a = open()
        assertTrue(a.chip(R.id.chips, "Riverside Sport").isSelected)
        assertTrue(playing("RADIO " + feed("sport/radio")))
    }

    @Test
    fun aChipPlaysItsChannelAndIsRemembered() {
        val a = open()
        a.chip(R.id.chips, "Riverside Sport").performClick()
        assertTrue(a.chip(R.id.chips, "Riverside Sport").isSelected)
        assertEquals(2, Host.prefs().getInt("ch", -1))
        // Sport has no light feed, so the saver falls back to the full one.
        assertTrue(playing("TV " + feed("sport/tv")))
    }

    @Test
    fun radioPlaysTheRadioFeedAndAMissingModeIsDisabled() {
        val a = open()
        a.findViewById<Button>(R.id.modeRadio).performClick()
        assertTrue(playing("RADIO " + feed("one/radio")))
        assertTrue(a.shown(R.id.radioPanel))
        assertFalse(a.shown(R.id.fullscreen))
        assertEquals("radio", Host.prefs().getString("mode", null))
        // Switching to radio must request the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions[0])

        a.findViewById<Button>(R.id.modeTv).performClick()
        a.chip(R.id.chips, "Riverside Music").performClick()
        val radio = a.findViewById<Button>(R.id.modeRadio)
        // Music has no radio feed, so the Radio button is disabled. performClick still runs a
        // click listener on a disabled view, so the next lines check that the mode really stays
        // TV.
        assertFalse(radio.isEnabled)
        radio.performClick()
        assertTrue(a.findViewById<Button>(R.id.modeTv).isSelected)
        assertTrue(playing("TV " + feed("music/light")))
    }

    @Test
    fun radioButtonTogglesPlayback() {
        Host.prefs().edit().putString("mode", "radio").commit()
        val a = open()
        val button = a.findViewById<ImageButton>(R.id.radioPlay)
        assertTrue(Host.pump(8_000) { a.text(R.id.radioState) == "Playing" })
        assertEquals("Pause", button.contentDescription)
        button.performClick()
        assertTrue(Host.pump(3_000) { a.text(R.id.radioState) == "Stopped" })
        assertFalse(player.playWhenReady)
        assertEquals("Play", button.contentDescription)
        // Baseline count of lineup fetches, used after the jump to prove a poll request went out.
        val reads = stub.hits.count { it == "/streams.json" }
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        // The lineup poll runs but leaves the pause alone.
        assertFalse(Host.pump(3_000) { player.playWhenReady })
        assertTrue(stub.hits.count { it == "/streams.json" } > reads)
        button.performClick()
        assertTrue(Host.pump(8_000) { a.text(R.id.radioState) == "Playing" })
    }

    @Test
    fun saverSwitchesBetweenLightAndFullFeed() {
        val a = open()
        val saver = a.findViewById<Switch>(R.id.saver)
        // The saver starts checked and visible because the test network is metered.
        assertTrue(saver.isChecked && a.shown(R.id.saver))
        assertTrue(playing("TV " + feed("one/light")))
        saver.performClick()
        // The default is true, so this passes only if the click stored false.
        assertFalse(Host.prefs().getBoolean("saver", true))
        assertTrue(playing("TV " + feed("one/tv")))
    }

    @Test
    fun fullscreenHidesAllButTheVideo() {
        val a = open()
        // The views fullscreen must hide, leaving only the video.
        val others = listOf(R.id.header, R.id.chipsScroll, R.id.modes, R.id.scroll)
        a.findViewById<ImageButton>(R.id.fullscreen).performClick()
        assertTrue(others.none { a.shown(it) })
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        // Back must leave fullscreen rather than finish the activity.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(others.all { a.shown(it) })

        // Turning to landscape alone must also enter fullscreen.
        controller().configurationChange(Configuration(a.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        assertTrue(others.none { a.shown(it) })
    }

    @Test
    fun doubleTapZoomsOnlyInFullscreen() {
        val a = open()
        val video = a.findViewById<PlayerView>(R.id.video)
        fun doubleTap() {
            // Two taps at the same point, 150 ms apart, each 50 ms long. Event times start at the
            // current uptime so gesture detection sees them in order.
            val t = SystemClock.uptimeMillis()
            for ((at, action) in listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP,
                    150L to MotionEvent.ACTION_DOWN, 200L to MotionEvent.ACTION_UP)) {
                video.dispatchTouchEvent(MotionEvent.obtain(t + at, t + at, action, 100f, 100f, 0))
            }
        }
        doubleTap()
        // Outside fullscreen a double tap changes nothing and shows no toast.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, video.resizeMode)
        assertNull(ShadowToast.getLatestToast())

        a.findViewById<ImageButton>(R.id.fullscreen).performClick()
        doubleTap()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, video.resizeMode)
        assertTrue(Host.prefs().getBoolean("zoom", false))
        assertEquals("Fill screen", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsDialogChangesTheAddress() {
        // A second copy of the data with the station renamed to "Hill Radio", served on its own
        // port. This lets the test tell which server the app reads.
        val other = File(dir.parentFile, dir.name + "-other").also { dir.copyRecursively(it) }
        File(other, "streams.json").writeText(File(other, "streams.json").readText().replace("Riverside TV", "Hill Radio"))
        StationServer(other).use { second ->
            val a = open()
            // Opens the settings dialog, assumes its view is an EditText, types the address and
            // presses the button. It then idles the main looper so the click's posted work runs.
            fun save(address: String, button: Int = AlertDialog.BUTTON_POSITIVE) {
                a.findViewById<ImageButton>(R.id.settings).performClick()
                val dialog = ShadowAlertDialog.getLatestAlertDialog()
                (shadowOf(dialog).view as EditText).setText(address)
                dialog.getButton(button).performClick()
                shadowOf(Looper.getMainLooper()).idle()
            }
            save(second.base.removePrefix("http://"))
            assertEquals(second.base, Host.prefs().getString("base", null))
            assertTrue(Host.pump(8_000) { a.text(R.id.station) == "Hill Radio" && player.isPlaying })

            // An unusable scheme only sets the status; the saved base stays the second server.
            save("ftp://nowhere")
            assertEquals("That address cannot be used.", a.status.text)
            assertEquals(second.base, Host.prefs().getString("base", null))

            // The neutral button removes the saved address altogether.
            save("", AlertDialog.BUTTON_NEUTRAL)
            assertNull(Host.prefs().getString("base", null))
        }
        // Runs after use{} has closed the second server.
        other.deleteRecursively()
    }

    @Test
    fun siteShowsLogoNewsCategoriesAndContacts() {
        val a = open()
        // The unfiltered news holds three items.
        assertTrue(Host.pump(5_000) { a.findViewById<LinearLayout>(R.id.newsList).childCount == 3 })
        assertTrue(a.shown(R.id.logo) && a.shown(R.id.siteBox) && a.shown(R.id.aboutBox))
        assertEquals(listOf("All", "Local news", "Sport"), a.chips(R.id.cats).map { it.text })
        assertEquals("About Riverside TV", a.text(R.id.aboutTitle))

        a.chip(R.id.cats, "Local news").performClick()
        assertTrue(Host.pump(5_000) { a.findViewById<LinearLayout>(R.id.newsList).childCount == 2 })
        // Choosing a category requests news with its id. The server keeps only items with that
        // cat, here two.
        assertTrue(stub.hits.contains("/api/v1/public/news?cat=1"))

        a.findViewById<LinearLayout>(R.id.newsList).getChildAt(0).performClick()
        // The first item opens its link, which the server made absolute against its base.
        assertEquals("${stub.base}/news/11", shadowOf(a).nextStartedActivity.dataString)
        val contacts = a.findViewById<LinearLayout>(R.id.contactList)
        // nextStartedActivity removes the intent it returns, so each click is read once. Rows that
        // start nothing are dropped by mapNotNull.
        val links = (0 until contacts.childCount).mapNotNull {
            contacts.getChildAt(it).performClick()
            shadowOf(a).nextStartedActivity?.let { i -> assertEquals(Intent.ACTION_VIEW, i.action); i.dataString }
        }
        assertEquals(listOf("tel:+15550100", "https://wa.example/15550100", "mailto:desk@riverside.example",
            "https://facebook.example/riversidetv", "https://youtube.example/riversidetv",
            "https://instagram.example/riversidetv"), links)

        // After the edit no item carries cat 2, so the Sport filter must show the single "No news
        // yet." row.
        edit("news.json") { it.replace("\"cat\": 2", "\"cat\": 1") }
        a.chip(R.id.cats, "Sport").performClick()
        assertTrue(Host.pump(5_000) { (a.findViewById<LinearLayout>(R.id.newsList).getChildAt(0) as? TextView)?.text == "No news yet." })
    }

    @Test
    fun noSiteHidesItsSections() {
        // Without site.json the server answers the site request with 404.
        File(dir, "site.json").delete()
        val a = open()
        assertTrue(Host.pump(5_000) { stub.hits.contains("/api/v1/public/site") && !a.shown(R.id.siteBox) })
        assertFalse(a.shown(R.id.aboutBox) || a.shown(R.id.logo))
    }

    @Test
    fun pollingShowsTheNewNowPlaying() {
        val a = open()
        edit("streams.json") { it.replace("Morning News", "Noon Report") }
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertTrue(Host.pump(5_000) { a.text(R.id.now) == "Now: Noon Report" })
    }

    @Test
    fun unreachableServerIsReported() {
        // The saved base still points at the closed port, so every request fails.
        stub.close()
        val a = open()
        // Asserted without pumping, since open() already waits for a status text.
        assertEquals("The station server cannot be reached.", a.status.text.toString())
    }

    @Test
    fun emptyLineupAndMissingFeedsSayWhy() {
        Host.prefs().edit().putString("mode", "radio").commit()
        val a = open()
        a.chip(R.id.chips, "Riverside Music").performClick()
        assertEquals("This channel has no radio stream.", a.status.text.toString())

        // An empty channels list must be reported after the next poll.
        edit("streams.json") { """{"station": "Riverside TV", "channels": []}""" }
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertTrue(Host.pump(5_000) { a.status.text == "Nothing is on air right now." })
    }
}
