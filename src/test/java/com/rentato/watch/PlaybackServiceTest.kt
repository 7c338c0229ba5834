/*
 * Tests PlaybackService through the same host as the screen tests. It covers what the service does
 * when the activity stops, when the task is removed, when a feed fails and when the service is
 * destroyed. The player is the service's first session's player, and the server's request log
 * counts feed fetches.
 */
package com.rentato.watch

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.session.MediaSession
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest : AppTest() {
    @Test
    fun leavingTheScreenPausesTvButNotRadio() {
        open()
        assertTrue(Host.pump(8_000) { player.isPlaying })
        // pause().stop() runs onPause and onStop; a TV stream must stop wanting to play.
        controller().pause().stop()
        assertFalse(player.playWhenReady)

        Host.prefs().edit().putString("mode", "radio").commit()
        open()
        assertTrue(Host.pump(8_000) { player.isPlaying })
        controller().pause().stop()
        // A radio stream keeps playing after the screen is gone.
        assertTrue(player.playWhenReady)
    }

    @Test
    fun aFailedFeedIsFetchedAgainAfterRetryMs() {
        open()
        val feed = "/live/gone.m3u8"
        // gone.m3u8 is named by no channel, so the server answers 404 and the player reports an
        // error.
        player.setMediaItem(MediaItem.Builder().setUri(stub.base + feed).setMimeType(MimeTypes.APPLICATION_M3U8).build())
        player.prepare()
        player.play()
        assertTrue(Host.pump(10_000) { player.playerError != null })
        val fetches = stub.hits.count { it == feed }
        // Moving the looper by RETRY_MS alone must cause a new fetch of the same feed.
        ShadowLooper.idleMainLooper(PlaybackService.RETRY_MS, TimeUnit.MILLISECONDS)
        assertTrue(Host.pump(5_000) { stub.hits.count { it == feed } > fetches })
    }

    @Test
    fun taskRemovalStopsTheServiceOnlyWhenNothingPlays() {
        Host.prefs().edit().putString("mode", "radio").commit()
        open()
        assertTrue(Host.pump(8_000) { player.isPlaying })
        service.get().onTaskRemoved(null)
        // Task removal must not stop the service while something plays.
        assertFalse(shadowOf(service.get()).isStoppedBySelf)

        player.stop()
        player.clearMediaItems()
        service.get().onTaskRemoved(null)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun destroyReleasesTheSession() {
        // A test-only controller identity, used only to ask the destroyed service for its session.
        val info = MediaSession.ControllerInfo.createTestOnlyControllerInfo(
            Host.app.packageName, 0, 0, 0, 0, false, android.os.Bundle.EMPTY)
        service.destroy()
        assertNull(service.get().onGetSession(info))
    }
}
