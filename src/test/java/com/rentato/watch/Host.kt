package com.rentato.watch

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** The host's part that Android plays around the app: the bound service and the running looper. */
object Host {
    val app: Context get() = RuntimeEnvironment.getApplication()

    fun prefs() = app.getSharedPreferences("watch", Context.MODE_PRIVATE)

    /** Makes PlaybackService bindable as Android would, so MediaController reaches it. */
    fun bindService(): ServiceController<PlaybackService> {
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE)
            .setClassName(app, PlaybackService::class.java.name)
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, PlaybackService::class.java), service.get().onBind(intent),
        )
        return service
    }

    /** Stores [base] as the app's address, binds the service and opens MainActivity. */
    fun launch(base: String): ActivityController<MainActivity> {
        prefs().edit().putString("base", base).commit()
        bindService()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Runs the main looper, with short real sleeps for IO threads, until [done] or [ms] pass. */
    fun pump(ms: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }
}
