/*
 * Launches the app once for a person to look at, not to assert on. It serves stubs/station
 * directly unless the watch.base property names another server. It then opens MainActivity and
 * waits for the lineup and news. Finally it prints the visible text of each screen section and
 * saves a rendered screenshot. Unlike AppTest it copies no data and never closes the activity or
 * service.
 */
package com.rentato.watch

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import station.StationServer

/**
 * The start: `mvn -B test -Dtest=Launch`. Opens MainActivity against the stub station (or
 * -Dwatch.base=URL), prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Launch {
    @Test
    fun run() {
        // With watch.base set, stub is null, and the elvis operator below never reaches stub!!.
        val stub = if (System.getProperty("watch.base") == null) StationServer() else null
        Host.start(System.getProperty("watch.base") ?: stub!!.base)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits up to 8 s for an empty status and visible news text. The next line always adds one
        // more second of looper and real time.
        Host.pump(8_000) { activity.status.text.isEmpty() && activity.text(R.id.newsList).isNotEmpty() }
        Host.pump(1_000)

        println("Station:   " + activity.text(R.id.station).joinToString())
        println("Channels:  " + activity.findViewById<ViewGroup>(R.id.chips).children()
            .joinToString { (it as TextView).text.toString() + if (it.isSelected) " [selected]" else "" })
        println("Mode:      " + if (activity.findViewById<View>(R.id.modeTv).isSelected) "TV" else "Radio")
        println("Status:    " + activity.status.text)
        println("Now:       " + activity.text(R.id.now).joinToString())
        println("News:      " + activity.text(R.id.newsList).joinToString("\n           "))
        println("About:     " + activity.text(R.id.aboutBox).joinToString("\n           "))

        val root = activity.window.decorView
        // NATIVE graphics mode makes draw() render real pixels. The size comes from the decor view
        // laid out for the configured qualifiers.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Relative to the working directory; writing fails if target does not exist.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
        stub?.close()
    }

    private fun ViewGroup.children() = (0 until childCount).map { getChildAt(it) }

    /** The visible texts under a view, in order. */
    private fun MainActivity.text(id: Int): List<String> {
        // A view that is not VISIBLE hides its whole subtree. TextView is tested before ViewGroup,
        // so Buttons count as text. For example, a layout with a visible "A", a gone "B" and a
        // blank " " gives ["A"].
        fun walk(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
            v is ViewGroup -> v.children().flatMap { walk(it) }
            else -> emptyList()
        }
        return walk(findViewById(id))
    }
}
