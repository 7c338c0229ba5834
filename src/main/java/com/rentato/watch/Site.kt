/*
 * Parses site-info and news JSON into SiteInfo and NewsItem values, and turns news dates into
 * relative-age labels. Both parsers go through str, which maps JSON null or blank text to Kotlin
 * null, and through web, which keeps only http(s) URLs, so callers see null instead of empty or
 * non-web values.
 */
package com.rentato.watch

import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

object Site {
    /**
     * Whitespace-only values also become null through ifBlank.
     */
    private fun str(json: JSONObject, k: String): String? =
        if (json.isNull(k)) null else json.optString(k).ifBlank { null }

    // Only http(s) URLs.
    private fun web(u: String?): String? = u?.takeIf { it.startsWith("https://") || it.startsWith("http://") }

    fun parseInfo(json: String): SiteInfo? {
        val j = JSONObject(json)
        // A record without an http(s) site is rejected entirely, and malformed JSON throws from
        // the JSONObject constructor rather than giving null.
        val site = web(str(j, "site")) ?: return null
        val cats = j.optJSONArray("categories")
        return SiteInfo(
            site = site,
            name = str(j, "name"),
            logo = web(str(j, "logo")),
            about = str(j, "about"),
            address = str(j, "address"),
            phone = str(j, "phone"),
            email = str(j, "email"),
            whatsapp = web(str(j, "whatsapp")),
            facebook = web(str(j, "facebook")),
            youtube = web(str(j, "youtube")),
            instagram = web(str(j, "instagram")),
            categories = (0 until (cats?.length() ?: 0)).map {
                // The range is empty when cats is null, so the !! is reached only with an array;
                // getInt throws if an entry has no numeric id.
                val c = cats!!.getJSONObject(it); c.getInt("id") to c.optString("name")
            },
        )
    }

    fun parseNews(json: String): List<NewsItem> {
        val arr = JSONObject(json).optJSONArray("news") ?: return emptyList()
        return (0 until arr.length()).mapNotNull {
            val o = arr.getJSONObject(it)
            // Skip items without an http(s) link.
            val link = web(str(o, "link")) ?: return@mapNotNull null
            // optInt and optString give 0 or empty text for a missing id or title, instead of
            // skipping the item.
            NewsItem(o.optInt("id"), o.optString("title"), str(o, "date"),
                link, web(str(o, "image")))
        }
    }

    // Relative age of an ISO local date-time (first 19 characters, no zone offset).
    fun ago(date: String?, nowMs: Long = System.currentTimeMillis()): String {
        if (date == null) return ""
        return try {
            val then = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
                .parse(date.take(19)) ?: return ""
            // Integer division counts whole days. For example, 36 hours elapsed gives 1 and so
            // Yesterday, while a future date gives zero or less and so Today.
            val days = ((nowMs - then.time) / 86_400_000L).toInt()
            when {
                days < 1 -> "Today"
                days < 2 -> "Yesterday"
                days < 30 -> "$days days ago"
                else -> SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(then)
            }
        } catch (e: Exception) { "" }
    }
}
