// A stand-in for the station server, for the tests and the start only: it serves the lineup,
// the site API, the news, the images and live HLS feeds from the data files in this folder.
package station

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Binds 127.0.0.1 on [port] (0 = any free one) and reads [dir] again on every request. */
class StationServer(private val dir: File = File("stubs/station"), port: Int = 0) : Closeable {
    private val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val base: String get() = "http://127.0.0.1:${http.address.port}"

    /** The path and query of every request, oldest first. */
    val hits: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        http.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        http.executor = pool
        http.start()
    }

    override fun close() {
        http.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        hits += ex.requestURI.toString()
        val feeds = feeds()
        val segment = Regex("(.+)-(\\d+)\\.mp3").matchEntire(path)
        when {
            path == "/streams.json" -> send(ex, "application/json", file("streams.json"))
            path == "/api/v1/public/site" -> send(ex, "application/json", file("site.json")?.let {
                val site = JSONObject(String(it))
                for (k in listOf("site", "logo")) if (site.has(k)) site.put(k, absolute(site.getString(k)))
                site.toString().toByteArray()
            })
            path == "/api/v1/public/news" -> send(ex, "application/json", file("news.json")?.let {
                val cat = ex.requestURI.query?.substringAfter("cat=", "")?.toIntOrNull()
                val all = JSONObject(String(it)).getJSONArray("news")
                val kept = JSONArray()
                for (i in 0 until all.length()) {
                    val item = all.getJSONObject(i)
                    if (cat != null && item.optInt("cat") != cat) continue
                    for (k in listOf("link", "image")) if (item.has(k)) item.put(k, absolute(item.getString(k)))
                    kept.put(item)
                }
                JSONObject().put("news", kept).toString().toByteArray()
            })
            path.startsWith("/img/") -> send(ex, "image/png", file(path.removePrefix("/img/")))
            path in feeds -> send(ex, "application/vnd.apple.mpegurl", playlist(path))
            segment != null && "${segment.groupValues[1]}.m3u8" in feeds ->
                send(ex, "audio/mpeg", silence(segment.groupValues[2].toLong()))
            else -> send(ex, "text/plain", null)
        }
    }

    private fun file(name: String): ByteArray? =
        File(dir, name).takeIf { it.isFile && !name.contains("..") }?.readBytes()

    private fun absolute(url: String) = URI("$base/").resolve(url).toString()

    /** The paths of every feed the lineup names, resolved as the app resolves them. */
    private fun feeds(): Set<String> {
        val lineup = file("streams.json")?.let { runCatching { JSONObject(String(it)) }.getOrNull() }
            ?: return emptySet()
        val channels = lineup.optJSONArray("channels") ?: return emptySet()
        return (0 until channels.length()).flatMap { i ->
            val c = channels.getJSONObject(i)
            listOf("tv", "light", "radio").filter { !c.isNull(it) && c.has(it) }
                .map { URI(absolute(c.getString(it))).path }
        }.toSet()
    }

    /** A live media playlist of the last three segments; the sequence moves on with the clock. */
    private fun playlist(path: String): ByteArray {
        val seq = System.currentTimeMillis() / SEGMENT_MS
        val name = path.substringAfterLast('/').removeSuffix(".m3u8")
        val text = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:${SEGMENT_MS / 1000}\n")
        text.append("#EXT-X-MEDIA-SEQUENCE:${seq - 2}\n")
        for (n in seq - 2..seq) text.append("#EXTINF:${SEGMENT_MS / 1000}.0,\n$name-$n.mp3\n")
        return text.toString().toByteArray()
    }

    /**
     * Segment [n]: the ID3 tag that packed audio in HLS starts with, giving the 90 kHz timestamp of
     * its first sample, then silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono: 417 bytes).
     */
    private fun silence(n: Long): ByteArray {
        val owner = "com.apple.streaming.transportStreamTimestamp".toByteArray() + 0
        val stamp = ByteBuffer.allocate(8).putLong(n * SEGMENT_MS * 90 and 0x1FFFFFFFFL).array()
        val frame = "PRIV".toByteArray() + byteArrayOf(0, 0, 0, (owner.size + 8).toByte(), 0, 0) + owner + stamp
        val id3 = "ID3".toByteArray() + byteArrayOf(4, 0, 0, 0, 0, 0, frame.size.toByte()) + frame
        val frames = (SEGMENT_MS * 44_100 / 1000 / 1152).toInt() + 1
        val out = ByteArray(id3.size + frames * 417)
        id3.copyInto(out)
        for (f in 0 until frames) {
            val at = id3.size + f * 417
            out[at] = 0xFF.toByte(); out[at + 1] = 0xFB.toByte(); out[at + 2] = 0x90.toByte(); out[at + 3] = 0xC4.toByte()
        }
        return out
    }

    private fun send(ex: HttpExchange, type: String, body: ByteArray?) {
        ex.responseHeaders.add("Content-Type", type)
        val out = body ?: "not found".toByteArray()
        ex.sendResponseHeaders(if (body == null) 404 else 200, out.size.toLong())
        ex.responseBody.write(out)
    }

    companion object {
        const val SEGMENT_MS = 2000L
    }
}
