/*
 * Sets up the Robolectric world the app tests run in. Host.start saves the server address in the
 * "watch" preferences, registers an MP3 decoder and binds PlaybackService so a MediaController can
 * connect to it. Host.pump then moves the paused main looper forward while real IO threads do
 * their work. AppTest builds on this for each test. Before the test it copies the station data
 * files into a temp folder, serves them with a StationServer and calls Host.start. After the test
 * it tears everything down. Tests call open(), playing() and edit() in between, and player only
 * works once start has bound the service.
 */
package com.rentato.watch

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import android.widget.TextView
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import station.StationServer

/** The host's part that Android plays around the app: the bound service and the running looper. */
object Host {
    val app: Context get() = RuntimeEnvironment.getApplication()

    fun prefs() = app.getSharedPreferences("watch", Context.MODE_PRIVATE)

    /** Makes PlaybackService bindable as Android would, so MediaController reaches it. */
    private fun bindService(): ServiceController<PlaybackService> {
        // create() runs the service's onCreate before onBind is asked for a binder below.
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE)
            .setClassName(app, PlaybackService::class.java.name)
        // Registers onBind's binder for this intent and component, so a later bindService with a
        // matching intent gets the real service binder instead of no connection.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, PlaybackService::class.java), service.get().onBind(intent),
        )
        return service
    }

    /**
     * Gives the host the MP3 decoder that a device has, so that the player selects the stub's audio
     * track: each MPEG frame decodes to 1152 silent 16-bit mono samples.
     */
    private fun addMp3Decoder() {
        val name = "host.mp3.decoder"
        // The format is 44.1 kHz mono MPEG audio, the same as the frames the station data serves.
        val format = MediaFormat.createAudioFormat(MimeTypes.AUDIO_MPEG, 44_100, 1)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build())
            .build())
        // Input buffers hold 4096 bytes. Each output is 2304 zero bytes (1152 samples × 2 bytes),
        // whatever the input held.
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(4096, 2304) { _, out -> out.put(ByteArray(2304)) })
    }

    /** Stores [base] as the app's address and sets up the host; the bound service is returned. */
    fun start(base: String): ServiceController<PlaybackService> {
        // commit() writes before returning, unlike apply(), so an activity built right after reads
        // the new base.
        prefs().edit().putString("base", base).commit()
        addMp3Decoder()
        return bindService()
    }

    /** Runs the main looper, with short real sleeps for IO threads, until [done] or [ms] pass. */
    fun pump(ms: Long, done: () -> Boolean = { false }): Boolean {
        // The deadline is wall-clock time, so each round costs at least 20 ms of real time while
        // moving the looper 20 ms. Looper time therefore never runs ahead of the real time
        // allowed: pump(5_000) is at most about 250 rounds.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        // Checks once more after the last sleep. With the default condition the result is always
        // false, so pump(1_000) simply lets a second pass.
        return done()
    }
}

/** Each test gets a copy of the stub station's data, served on a free port, to edit as it needs. */
abstract class AppTest {
    lateinit var dir: File
    lateinit var stub: StationServer
    lateinit var service: ServiceController<PlaybackService>
    private var screen: ActivityController<MainActivity>? = null

    /**
     * Reads the first session the bound service holds; first() throws if there is none yet.
     */
    val player: Player get() = service.get().sessions.first().player
    val mediaId: String? get() = player.currentMediaItem?.mediaId

    @Before
    fun startStation() {
        dir = Files.createTempDirectory("station").toFile()
        // Copies the data files flat from stubs/station, relative to the working directory, and
        // skips the .kt sources. The !! fails setup if that folder cannot be listed.
        File("stubs/station").listFiles { f -> !f.name.endsWith(".kt") }!!.forEach { it.copyTo(File(dir, it.name)) }
        stub = StationServer(dir)
        // StationServer picks a free port by default, so each test gets its own base.
        service = Host.start(stub.base)
    }

    @After
    fun stopAll() {
        // screen is null when the test never called open(). The server stops before its folder is
        // deleted.
        screen?.close()
        service.destroy()
        stub.close()
        dir.deleteRecursively()
    }

    /** Opens MainActivity and waits for its first lineup. */
    fun open(): MainActivity {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = screen!!.get()
        // Waits until either the now-playing line or the status line shows text, meaning a lineup
        // arrived or an error was reported. After 5 s it returns anyway, so tests assert on
        // whatever state exists then.
        Host.pump(5_000) { activity.findViewById<TextView>(R.id.now).text.isNotEmpty() || activity.status.text.isNotEmpty() }
        return activity
    }

    /**
     * Throws if open() has not run.
     */
    fun controller() = screen!!

    /** Waits until the player has [id] as its item and the stub was asked for its playlist. */
    fun playing(id: String): Boolean {
        val path = id.substringAfter(stub.base)
        return Host.pump(5_000) { mediaId == id && stub.hits.contains(path) }
    }

    fun edit(name: String, change: (String) -> String) {
        // The server rereads its files on every request, so the next fetch sees the edited text.
        val f = File(dir, name); f.writeText(change(f.readText()))
    }
}
