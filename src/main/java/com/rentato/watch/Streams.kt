package com.rentato.watch

import java.net.URI
import org.json.JSONException
import org.json.JSONObject

object Streams {

    /**
     * Normalize a user-entered server address to a base URL (no trailing slash).
     * Bare hosts / LAN IPs default to plain http; public hostnames get https.
     * Returns null if it can't be turned into an absolute http(s) URL with a host.
     */
    fun normalizeBase(input: String): String? {
        // Trailing slashes are stripped so that resolve() can append exactly one.
        var s = input.trim().trimEnd('/')
        if (s.isEmpty()) return null
        if (!s.contains("://")) {
            val host = s.substringBefore('/').substringBefore(':')
            val isLocalName = host == "localhost" || !host.contains('.') ||
                host.endsWith(".local") || host.endsWith(".lan")
            val isPrivateV4 = Regex("^(10|127|192\\.168|172\\.(1[6-9]|2\\d|3[01]))\\.")
                .containsMatchIn(host)
            s = (if (isLocalName || isPrivateV4) "http://" else "https://") + s
        }
        return try {
            val u = URI(s)
            // The trimmed input is returned, not the parsed URI, so the caller keeps the entered
            // path.
            if ((u.scheme == "http" || u.scheme == "https") && !u.host.isNullOrEmpty()) s else null
        } catch (e: Exception) {
            null
        }
    }

    /** Resolve the (often relative) feed URLs against the base. */
    fun resolve(base: String, url: String?): String? {
        if (url.isNullOrBlank()) return null
        return try {
            URI("$base/").resolve(url).toString()
        } catch (e: Exception) {
            null
        }
    }

    @Throws(JSONException::class)
    fun parse(base: String, json: String): Lineup {
        val root = JSONObject(json)
        // A missing "channels" array or a missing channel "id" throws, and the whole lineup fails.
        val arr = root.getJSONArray("channels")
        val list = (0 until arr.length()).map { i ->
            val c = arr.getJSONObject(i)
            Channel(
                id = c.getInt("id"),
                name = c.optString("name", "Channel ${c.getInt("id")}"),
                now = optField(c, "now"),
                tv = resolve(base, optField(c, "tv")),
                light = resolve(base, optField(c, "light")),
                radio = resolve(base, optField(c, "radio")),
            )
        }
        return Lineup(root.optString("station", "Live"), list)
    }

    /** Treats JSON null, missing and blank values as absent. */
    private fun optField(c: JSONObject, key: String): String? =
        if (c.isNull(key)) null else c.optString(key).ifBlank { null }

    /** Resolve the active feed URL: radio, the lightweight TV feed when saver is on, else the full feed. */
    fun pick(c: Channel, mode: Mode, saver: Boolean): String? = when (mode) {
        Mode.RADIO -> c.radio
        // With saver on, a channel that has no light feed still plays its full feed.
        Mode.TV -> if (saver && c.light != null) c.light else c.tv
    }
}
