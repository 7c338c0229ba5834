/*
 * Unit tests for Site's JSON parsers and its relative-date text. They use literal JSON and fixed
 * times, and need no activity or server.
 */
package com.rentato.watch

import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SiteTest {
    @Test
    fun parseInfoNeedsAWebSiteAndDropsNonWebLinks() {
        // A non-web site address rejects the whole info.
        assertNull(Site.parseInfo("""{"site": "ftp://s.example", "name": "S"}"""))
        val info = Site.parseInfo("""{"site": "https://s.example", "name": " ", "logo": "file:///l.png",
            "facebook": "https://fb.example/s", "youtube": "youtube.example/s", "phone": null,
            "categories": [{"id": 3, "name": "SPORT"}, {"id": 4}]}""")!!
        // The blank name, the file: logo, the scheme-less youtube link and the null phone all
        // become null. A category without a name gets "".
        assertEquals(null, info.name)
        assertEquals(null, info.logo)
        assertEquals("https://fb.example/s", info.facebook)
        assertEquals(null, info.youtube)
        assertEquals(null, info.phone)
        assertEquals(listOf(3 to "SPORT", 4 to ""), info.categories)
    }

    @Test
    fun parseNewsSkipsItemsWithoutAWebLink() {
        val news = Site.parseNews("""{"news": [
            {"id": 1, "title": "A", "link": "https://s.example/1", "image": "data:x", "date": "2026-01-02T03:04:05"},
            {"id": 2, "title": "B", "link": "mailto:x@s.example"},
            {"id": 3, "title": "C"}]}""")
        // Only item 1 survives. Its data: image becomes null while the item stays; item 2 has a
        // mailto link and item 3 has none.
        assertEquals(listOf(NewsItem(1, "A", "2026-01-02T03:04:05", "https://s.example/1", null)), news)
        assertEquals(emptyList<NewsItem>(), Site.parseNews("{}"))
    }

    @Test
    fun agoCountsWholeDays() {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
        // now is parsed in the JVM's default time zone.
        val now = fmt.parse("2026-12-16T12:00:00")!!.time
        assertEquals("Today", Site.ago("2026-12-16T01:00:00", now))
        // A date four days in the future still reads "Today".
        assertEquals("Today", Site.ago("2026-12-20T01:00:00", now))
        assertEquals("Yesterday", Site.ago("2026-12-15T00:00:00+02:00", now))
        assertEquals("5 days ago", Site.ago("2026-12-11T11:00:00", now))
        assertEquals("1 Nov 2026", Site.ago("2026-11-01T10:00:00", now))
        // Unparsable or null dates give an empty string.
        assertEquals("", Site.ago("yesterday", now))
        assertEquals("", Site.ago(null, now))
    }
}
