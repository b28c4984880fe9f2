package com.selvivex.mollywoodsearchbot

import java.net.URI
import org.drinkless.tdlib.TdApi

/** Pure parsing of search-result messages (telegram.me start-param links,
 *  zero-results detection). */
object ResultParser {
    /** Result item: movie name + file size + the message's deep-link param. */
    class ResultItem(val name: String, val sizeText: String, val startParam: String)

    /** Decode %XX escapes in one query-param component; '+' is kept literally.
     *  Malformed %XX sequences are left as plain chars. */
    private fun percentDecode(s: String): String {
        /**
         * Strings without '%' come back unchanged, with no copy made.
         */
        if ('%' !in s) return s
        val out = StringBuilder()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            // Needs two chars after '%'; e.g. "%41" becomes 'A', while "%4" or "%zz" stay literal.
            if (c == '%' && i + 2 < s.length) {
                val v = s.substring(i + 1, i + 3).toIntOrNull(16)
                if (v != null) {
                    out.append(v.toChar()); i += 3; continue
                }
            }
            out.append(c); i++
        }
        return out.toString()
    }

    private fun queryParam(query: String?, name: String): String? {
        if (query.isNullOrEmpty()) return null
        // Key and value are both decoded; pairs without '=' are skipped and the first matching key
        // wins.
        for (pair in query.split("&")) {
            val eq = pair.indexOf('=')
            if (eq < 0) continue
            if (percentDecode(pair.substring(0, eq)) == name) return percentDecode(pair.substring(eq + 1))
        }
        return null
    }

    /** Extract the `start` param from a t.me/telegram.me (MollywoodSearchBot)
     *  link or a tg://resolve?domain=MollywoodSearchBot deep link.
     *  Returns null for anything else. */
    fun extractStartParam(rawUrl: String): String? =
        try {
            // A malformed URI throws here and yields null through the catch below.
            val u = URI(rawUrl)
            when (u.scheme?.lowercase()) {
                "http", "https" -> {
                    val host = u.host?.lowercase()
                    if (host == "t.me" || host == "telegram.me") {
                        // Empty segments are dropped so "/MollywoodSearchBot/" still matches; the
                        // bot name is compared case-insensitively.
                        val seg = (u.path ?: "").split("/").filter { it.isNotEmpty() }
                        if (seg.isNotEmpty() && seg[0].equals("MollywoodSearchBot", true)) {
                            queryParam(u.rawQuery, "start")
                        } else null
                    } else null
                }
                "tg" -> {
                    if ((u.host?.equals("resolve", true) == true) &&
                        queryParam(u.rawQuery, "domain")?.equals("MollywoodSearchBot", true) == true) {
                        queryParam(u.rawQuery, "start")
                    } else null
                }
                else -> null
            }
        } catch (_: Exception) { null }

    fun parseResults(formatted: TdApi.FormattedText): List<ResultItem> {
        val text = formatted.text ?: ""
        // Group hyperlinks ([Name - [size]](url)) come as TextUrl entities; keep
        // only bot deep links (the "- [size]" suffix is OUTSIDE the link span).
        val items = ArrayList<ResultItem>()
        val ents = formatted.entities
        if (ents != null) {
            for (e in ents) {
                val ty = e.type
                if (ty is TdApi.TextEntityTypeTextUrl) {
                    val s = e.offset; val end = e.offset + e.length
                    // Skip entities whose span is empty or runs past the text.
                    if (s < 0 || s >= end || end > text.length) continue
                    val param = extractStartParam(ty.url) ?: continue
                    // name = the linked part
                    val name = text.substring(s, end)
                    // The size is searched only in the 64 chars after the link; e.g. " - [1.2 GB]"
                    // gives "1.2 GB", and a missing size gives "".
                    val after = text.substring(end, minOf(text.length, end + 64))
                    val sizeText = Regex("- \\[([^\\]]+)\\]").find(after)?.groupValues?.get(1) ?: ""
                    items.add(ResultItem(name, sizeText, param))
                }
            }
        }
        return items
    }

    // Detects a zero-results reply ("no result" or "Total results: 0"), for
    // which parseResults returns nothing.
    fun isZeroResultsMessage(text: String): Boolean =
        text.contains("no result", ignoreCase = true) ||
            Regex("""(?i)total\s+results:\s*0(?!\d)""").containsMatchIn(text)

    // 0 = not a results reply (keep waiting), 1 = has playable links, 2 = zero results
    fun classifyResults(formatted: TdApi.FormattedText): Int = when {
        // Links take priority: a reply with links is 1 even if it also says "no result".
        parseResults(formatted).isNotEmpty() -> 1
        // Text containing "Search Query:" but no links counts as zero results.
        formatted.text.orEmpty().contains("Search Query:") || isZeroResultsMessage(formatted.text.orEmpty()) -> 2
        else -> 0
    }
}
