/*
 * Checks ResultParser against bot replies built as TdApi text with text-URL links. It covers
 * reading the start parameter from a link, pairing each linked name with the size after it,
 * spotting zero-result messages and classifying a whole reply.
 */
package com.selvivex.mollywoodsearchbot

import com.selvivex.mollywoodsearchbot.ResultParser.classifyResults
import com.selvivex.mollywoodsearchbot.ResultParser.extractStartParam
import org.drinkless.tdlib.TdApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ResultParserTest {
    /**
     * Places each link at the first occurrence of its name in the text.
     */
    private fun reply(text: String, vararg links: Pair<String, String>) = TdApi.FormattedText(text,
        links.map { (name, url) -> TdApi.TextEntity(text.indexOf(name), name.length, TdApi.TextEntityTypeTextUrl(url)) }.toTypedArray())

    @Test fun startParamLinks() {
        assertEquals("abc", extractStartParam("https://t.me/MollywoodSearchBot?start=abc"))
        // Host and bot name match in any case, other query parts are skipped, and the value is
        // URL-decoded.
        assertEquals("x y", extractStartParam("http://Telegram.me/mollywoodsearchbot/?ref=1&start=x%20y"))
        assertEquals("q1", extractStartParam("tg://resolve?domain=MollywoodSearchBot&start=q1"))
        assertNull(extractStartParam("https://t.me/OtherBot?start=abc"))
        assertNull(extractStartParam("tg://resolve?domain=OtherBot&start=abc"))
        assertNull(extractStartParam("https://example.com/MollywoodSearchBot?start=abc"))
        assertNull(extractStartParam("https://t.me/MollywoodSearchBot?begin=abc"))
        // A bad percent escape yields null.
        assertNull(extractStartParam("https://t.me/Mollywood SearchBot?start=%zz"))
    }

    @Test fun sizeAfterLink() {
        val items = ResultParser.parseResults(reply("A.mkv - [1.2 GB]\nB.mp4\nC.mkv", "A.mkv" to "https://t.me/MollywoodSearchBot?start=1",
            "B.mp4" to "https://t.me/MollywoodSearchBot?start=2", "C.mkv" to "https://t.me/OtherBot?start=3"))
        // A link with no bracketed size gets an empty size, and a link to another bot is dropped.
        assertEquals(listOf("A.mkv|1.2 GB|1", "B.mp4||2"), items.map { "${it.name}|${it.sizeText}|${it.startParam}" })
        // An entity that runs past the text is skipped.
        assertTrue(ResultParser.parseResults(TdApi.FormattedText("A", arrayOf(TdApi.TextEntity(0, 5, TdApi.TextEntityTypeTextUrl("https://t.me/MollywoodSearchBot?start=1"))))).isEmpty())
    }

    @Test fun zeroResults() {
        assertTrue(ResultParser.isZeroResultsMessage("Sorry, No Results found"))
        assertTrue(ResultParser.isZeroResultsMessage("Search Query: x\nTotal results: 0\n"))
        assertFalse(ResultParser.isZeroResultsMessage("Total results: 10"))
        // "05" is not read as zero.
        assertFalse(ResultParser.isZeroResultsMessage("Total results: 05"))
    }

    @Test fun classify() {
        // A wait message gives 0, and a result count with no links gives 2.
        assertEquals(0, classifyResults(reply("Please wait…")))
        assertEquals(2, classifyResults(reply("Search Query: x\nTotal results: 3")))
        // A linked result counts even when the text contains "no result".
        assertEquals(1, classifyResults(reply("no result? A.mkv - [1 MB]", "A.mkv" to "https://t.me/MollywoodSearchBot?start=1")))
    }
}
