package com.rentato.watch

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

// Owns the ExoPlayer and MediaSession so playback continues without the UI.
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        // How long a failed stream waits before re-preparing.
        const val RETRY_MS = 4000L
    }

    override fun onCreate() {
        super.onCreate()
        // Media usage with audio focus handled by the player.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true,
            )
            // Pause when the audio output becomes noisy (e.g. headphones unplugged).
            .setHandleAudioBecomingNoisy(true)
            // Keep the CPU and Wi-Fi awake while streaming.
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        // On a playback error, retry once after RETRY_MS if there is media and playback is wanted.
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // Drop any pending retry so that repeated errors leave only one re-prepare
                // scheduled.
                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({
                    // These are checked when the retry runs, so stopping or clearing media during
                    // the wait cancels it.
                    if (player.mediaItemCount > 0 && player.playWhenReady) {
                        // Restart from the default position, not the position that failed.
                        player.seekToDefaultPosition(); player.prepare()
                    }
                }, RETRY_MS)
            }
        })
        session = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    // Keep running while playback is wanted; otherwise stop the service.
    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = session?.player
        // Stop only when nothing is playing or queued.
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        // Cancel a pending retry so that it cannot reach a released player.
        handler.removeCallbacksAndMessages(null)
        // Releasing the session leaves its player alive, so both are released.
        session?.run { player.release(); release() }
        // After this, onGetSession returns null instead of a released session.
        session = null
        super.onDestroy()
    }
}
