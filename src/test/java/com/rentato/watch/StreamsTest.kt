/*
 * Unit tests for Streams: normalizing a typed server address, resolving feed URLs against it,
 * parsing the lineup JSON and picking a feed for a mode and the saver setting.
 */
package com.rentato.watch

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StreamsTest {
    @Test
    fun normalizeBaseGivesLanHttpAndPublicHttps() {
        // Spaces and a trailing slash are trimmed. Private LAN addresses, single-label hosts and
        // localhost get http.
        assertEquals("http://192.168.1.20:8080", Streams.normalizeBase(" 192.168.1.20:8080/ "))
        assertEquals("http://tv.lan/live", Streams.normalizeBase("tv.lan/live"))
        assertEquals("http://localhost:9000", Streams.normalizeBase("localhost:9000"))
        assertEquals("http://tvbox:8080/app", Streams.normalizeBase("tvbox:8080/app"))
        assertEquals("https://172.32.0.1", Streams.normalizeBase("172.32.0.1"))
        assertEquals("https://stream.example", Streams.normalizeBase("stream.example"))
        // An explicit scheme is kept and extra trailing slashes are removed.
        assertEquals("http://stream.example", Streams.normalizeBase("http://stream.example//"))
        assertNull(Streams.normalizeBase("   "))
        assertNull(Streams.normalizeBase("ftp://stream.example"))
        // An address without a host gives null.
        assertNull(Streams.normalizeBase("https://:8080"))
    }

    @Test
    fun resolveJoinsRelativeFeedsToTheBase() {
        // A relative feed goes under the base path, a leading slash resolves from the host root,
        // and an absolute URL is kept as given.
        assertEquals("http://h:1/app/live/a.m3u8", Streams.resolve("http://h:1/app", "live/a.m3u8"))
        assertEquals("http://h:1/a.m3u8", Streams.resolve("http://h:1/app", "/a.m3u8"))
        assertEquals("https://cdn.example/a.m3u8", Streams.resolve("http://h:1", "https://cdn.example/a.m3u8"))
        assertNull(Streams.resolve("http://h:1", " "))
    }

    @Test
    fun parseReadsChannelsAndTreatsBlankAsAbsent() {
        val lineup = Streams.parse("http://h", """{"channels": [
            {"id": 4, "tv": "tv.m3u8", "light": "", "radio": null, "now": " "}]}""")
        // The missing station becomes "Live" and the missing name "Channel 4". Blank strings and
        // null give null feeds and no now-playing text.
        assertEquals(Lineup("Live", listOf(Channel(4, "Channel 4", null, "http://h/tv.m3u8", null, null))), lineup)
    }

    @Test(expected = JSONException::class)
    fun parseFailsTheLineupForAChannelWithoutId() {
        // One channel without an id fails the whole lineup, not just that channel.
        Streams.parse("http://h", """{"station": "S", "channels": [{"id": 1}, {"name": "No id"}]}""")
    }

    @Test
    fun pickChoosesTheFeedForModeAndSaver() {
        // With the saver on TV prefers light, falls back to tv when light is null, and radio mode
        // never falls back.
        val c = Channel(1, "One", null, "tv", "light", "radio")
        assertEquals("radio", Streams.pick(c, Mode.RADIO, true))
        assertEquals("light", Streams.pick(c, Mode.TV, true))
        assertEquals("tv", Streams.pick(c, Mode.TV, false))
        assertEquals("tv", Streams.pick(c.copy(light = null), Mode.TV, true))
        assertNull(Streams.pick(c.copy(radio = null), Mode.RADIO, false))
    }
}
