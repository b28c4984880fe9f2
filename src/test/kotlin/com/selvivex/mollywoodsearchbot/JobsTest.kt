package com.selvivex.mollywoodsearchbot

import android.app.AlertDialog
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.selvivex.mollywoodsearchbot.Driver.click
import com.selvivex.mollywoodsearchbot.Driver.has
import com.selvivex.mollywoodsearchbot.Driver.idleUntil
import com.selvivex.mollywoodsearchbot.Driver.shown
import com.selvivex.mollywoodsearchbot.Driver.type
import com.selvivex.mollywoodsearchbot.MainActivity.DlStatus
import java.io.File
import java.net.ConnectException
import java.net.Socket
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToast
import standin.PosterServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class JobsTest {
    private val catalog = File("stubs/catalog")
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Fails the test when the expected text, such as "2 found", never shows up while idling.
     */
    private fun search(a: MainActivity, q: String, found: String) { type(a, q); click(a, "Search"); assertTrue(idleUntil { has(a, found) }) }
    /**
     * Counts the bound cards before clicking the n-th Get, so the wait ends only once this click
     * has added a card.
     */
    private fun get(a: MainActivity, n: Int = 0) { val k = a.resultCardViews.size; click(a, "Get", n); assertTrue(idleUntil { a.resultCardViews.size > k }) }
    /**
     * Matches the whole text exactly and throws when no shown TextView carries it.
     */
    private fun view(a: MainActivity, label: String) = shown(a).first { (it as? TextView)?.text?.toString() == label }

    @After fun clearCodecs() { MediaCodecUtil.clearDecoderInfoCache(); ShadowMediaCodecList.reset(); ShadowMediaCodec.clearCodecs() }

    @Test fun signIn() {
        var a = Driver.start()
        click(a, "Send code"); assertEquals("Enter your phone number", toast())
        type(a, "no digits"); click(a, "Send code")
        assertTrue(idleUntil { toast() == "PHONE_NUMBER_INVALID" }); assertFalse(has(a, "Sign in"))
        type(a, "5551234"); click(a, "Send code")
        click(a, "Sign in"); assertEquals("Enter the code", toast())
        type(a, "12345"); click(a, "Sign in")
        assertTrue(idleUntil { a.homeView.isShown })
        a = Driver.start()
        assertTrue(idleUntil { a.homeView.isShown })
    }

    @Test fun search() {
        val a = Driver.signIn()
        click(a, "Search"); assertEquals("Type a movie name", toast())
        search(a, "harbour LIGHTS", "2 found")
        assertTrue(has(a, "Harbour.Lights.2019.mkv") && has(a, "Harbour.Lights.2.2021.mp4") && has(a, "3.2 KB") && has(a, "2.4 KB"))
        // No file name holds 1999, so the bot reports zero results and no card offers Get.
        search(a, "lights 1999", "No results")
        assertFalse(has(a, "Get"))
    }

    @Test fun posters() {
        val server = PosterServer(File("stubs/posters")).start()
        // Points both poster services at the local server, so the posters come from stubs/posters.
        TmdbConfig.API_BASE = "${server.base}/tmdb"; TmdbConfig.IMAGE_BASE = "${server.base}/tmdb/img"; OmdbConfig.API_BASE = "${server.base}/omdb"
        val a = Driver.signIn()
        // Reads the middle pixel of the image that is the first child of the card row two levels
        // above the name label; a change to the card layout breaks this walk.
        fun color(name: String) = (((view(a, name).parent.parent as LinearLayout).getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap.let { it.getPixel(it.width / 2, it.height / 2) }
        search(a, "harbour", "2 found")
        assertTrue(idleUntil { color("Harbour.Lights.2019.mkv") == 0xFFC62828.toInt() })
        assertEquals(0xFF9E9E9E.toInt(), color("Harbour.Lights.2.2021.mp4"))
        search(a, "monsoon", "1 found")
        assertTrue(idleUntil { color("Monsoon.Road.2015.mkv") == 0xFF283593.toInt() })
        // The poster cache names each file by the SHA-256 hex of the title, here "Monsoon Road".
        val digest = MessageDigest.getInstance("SHA-256").digest("Monsoon Road".toByteArray()).joinToString("") { "%02x".format(it) }
        assertTrue(File(a.cacheDir, "posters/$digest").isFile)
        server.stop()
        // With the server stopped, the same colour can only come from that cached file.
        search(a, "road", "1 found")
        assertTrue(idleUntil { color("Monsoon.Road.2015.mkv") == 0xFF283593.toInt() })
    }

    @Test fun getBindsTheCard() {
        val a = Driver.signIn()
        search(a, "harbour", "2 found")
        get(a, 1)
        val card = a.resultCardViews.values.single()
        assertEquals("Harbour.Lights.2019.mkv", card.item.name)
        assertEquals(card.item.name, card.doc!!.fileName)
        assertEquals(File(catalog, card.item.name).length(), card.doc!!.document.size)
        assertTrue(has(a, "Download") && has(a, "Stream") && has(a, "Get"))
    }

    @Test fun downloadPauseResume() {
        val a = Driver.signIn()
        search(a, "2019", "1 found"); get(a)
        click(a, "Download")
        val e = a.downloads.values.single()
        assertTrue(idleUntil { e.bytes > 0 }); assertTrue(e.bytes < e.size)
        // A copy step already under way can still land after Pause. The count is therefore taken
        // only after 400 ms, longer than one 250 ms step, and must then hold for 800 ms.
        click(a, "Pause"); idleUntil(400)
        val held = e.bytes
        idleUntil(800)
        assertEquals(held, e.bytes); assertEquals(DlStatus.PAUSED, e.status); assertTrue(has(a, "Resume"))
        click(a, "Resume")
        assertTrue(idleUntil { e.status == DlStatus.DONE })
        assertArrayEquals(File(catalog, e.name).readBytes(), File(e.localPath).readBytes())
        // Downloads must land inside the TDLib cache folder, which clearAll later empties.
        assertTrue(File(e.localPath).canonicalPath.startsWith(a.tdlibCacheDir().canonicalPath))
        // A new start must restore the finished download from saved state into the Downloads list.
        val b = Driver.start()
        click(b, "Downloads (1)"); click(b, "Finished")
        assertTrue(has(b, e.name) && has(b, "Play"))
    }

    @Test fun clearAll() {
        val a = Driver.signIn()
        search(a, "harbour", "2 found"); get(a); get(a)
        // The first card's Download turns into Pause and is paused at once, so the next Download
        // click belongs to the second card.
        click(a, "Download"); click(a, "Pause")
        click(a, "Download")
        assertTrue(idleUntil { a.downloads.values.any { it.status == DlStatus.DONE } })
        val files = a.downloads.values.map { File(it.localPath) }
        // A stray file in TDLib's temp folder and one outside the TDLib folder show which files
        // Clear all may delete.
        File(a.tdlibCacheDir(), "files/temp/part").apply { parentFile!!.mkdirs(); writeText("x") }
        val outside = File(a.cacheDir, "keep").apply { writeText("x") }
        click(a, "Downloads (2)"); click(a, "Clear all"); click(a, "Cancel")
        idleUntil(300); assertEquals(2, a.downloads.size); assertTrue(files.all { it.isFile })
        click(a, "Clear all"); click(a, "Delete")
        assertTrue(idleUntil { a.downloads.isEmpty() }); assertTrue(files.none { it.exists() })
        // Everything under the TDLib cache must go except td.binlog, which keeps the session
        // signed in.
        assertEquals(listOf("td.binlog"), a.tdlibCacheDir().walk().filter { it.isFile }.map { it.name }.toList())
        assertTrue(outside.isFile)
        // Saved download entries use keys starting with dl_, and none of them may remain.
        assertTrue(a.getSharedPreferences("msb_state", 0).all.keys.none { it.startsWith("dl_") })
        click(a, "Back")
        // With no downloads left, the Downloads button is gone from home.
        assertFalse(shown(a).any { (it as? TextView)?.text?.startsWith("Downloads") == true })
    }

    @Test fun stream() {
        val a = Driver.signIn()
        search(a, "2019", "1 found"); get(a)
        click(a, "Stream")
        assertTrue(idleUntil { a.playerExo != null })
        // Once the player has read what it needs, a range of our own is the last read.
        assertTrue(idleUntil { Driver.texts(a).any { it.startsWith("read off=") } && !a.playerExo!!.isLoading })
        // The player reads from a local server whose port is in the media item's URI.
        val port = a.playerExo!!.currentMediaItem!!.localConfiguration!!.uri.port
        val (head, body) = StreamServerTest.request(port, "bytes=0-1099")
        assertTrue(head.startsWith("HTTP/1.1 206"))
        assertArrayEquals(File(catalog, "Harbour.Lights.2019.mkv").readBytes().copyOfRange(0, 1100), body)
        assertTrue(idleUntil { Driver.texts(a).any { Regex("read off=0 len=1100 .*EBML=OK").matches(it) } })
        click(a, "Close")
        // Close must drop the overlay and stop the server, so a connection to its port is refused.
        assertNull(a.playerOverlay)
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", port).close() }
    }

    @Test fun player() {
        val avc = CodecCapabilities.COLOR_FormatYUV420Flexible
        val levels = listOf(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileConstrainedBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh)
            .map { CodecProfileLevel().apply { profile = it; level = CodecProfileLevel.AVCLevel31 } }.toTypedArray()
        // Robolectric has no real decoders, so a fake H.264 decoder is registered for the Baseline
        // to High profiles at level 3.1.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.decoder.avc").setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 64, 64)).setProfileLevels(levels).setColorFormats(intArrayOf(avc)).build()).build())
        // Passes each input buffer straight to the output, so decoding needs no real video.
        ShadowMediaCodec.addDecoder("test.decoder.avc", ShadowMediaCodec.CodecConfig(100_000, 100_000) { i, o -> o.put(i) })
        val a = Driver.signIn()
        search(a, "2019", "1 found"); get(a)
        click(a, "Download"); click(a, "Play")
        val surface = a.playerOverlay!!.getChildAt(0) as TextureView
        // Robolectric never creates the TextureView's surface, so the test reports one as
        // available to let playback start.
        surface.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 360, 600)
        assertTrue(idleUntil { a.playerExo!!.isPlaying })
        assertTrue(idleUntil { Driver.texts(a).any { Regex("0:0\\d / 0:08").matches(it) } })
        val bar = view(a, "Tracks").parent as View
        click(a, "Tracks")
        val tracks = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        tracks.clickOnItem(tracks.items.indexOfFirst { it.startsWith("Subtitles: en") })
        assertTrue(idleUntil { has(a, "Hello") || has(a, "World") })
        // While playing, the controls bar must hide by itself within 5 s.
        assertTrue(idleUntil(5000) { !bar.isShown })
        // Builds a MotionEvent with one pointer for each x,y pair, with ids numbered from 0.
        fun touch(action: Int, vararg xy: Float) = surface.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, xy.size / 2,
            Array(xy.size / 2) { MotionEvent.PointerProperties().apply { id = it } }, Array(xy.size / 2) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } },
            0, 0, 1f, 1f, 0, 0, 0, 0))
        touch(MotionEvent.ACTION_DOWN, 100f, 100f); touch(MotionEvent.ACTION_UP, 100f, 100f)
        assertTrue(bar.isShown)
        // The second finger goes down as pointer index 1, packed into the action's index bits.
        touch(MotionEvent.ACTION_DOWN, 150f, 150f); touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150f, 150f, 200f, 200f)
        // Each move spreads the fingers 10 px further apart on both axes, from 50 px to 850 px at
        // k = 40. That is 17 times the start, yet the zoom must stop at 4.
        for (k in 1..40) touch(MotionEvent.ACTION_MOVE, 150f - 10 * k, 150f - 10 * k, 200f + 10 * k, 200f + 10 * k)
        assertEquals(4f, a.playerZoom)
        assertEquals(4f, FloatArray(9).also { surface.getTransform(null).getValues(it) }[0], 0.01f)
        val seek = shown(bar).filterIsInstance<SeekBar>().single()
        val listener = shadowOf(seek).onSeekBarChangeListener
        // Moving the bar while it is dragged must not seek yet; the seek to 6 s happens on
        // release.
        listener.onStartTrackingTouch(seek); seek.progress = 6000
        assertTrue(a.playerExo!!.currentPosition < 5000)
        listener.onStopTrackingTouch(seek)
        assertTrue(idleUntil { a.playerExo!!.currentPosition >= 6000 })
        // While paused, the bar must stay shown even after 4 s.
        click(a, "Pause"); idleUntil(4000)
        assertTrue(bar.isShown)
        click(a, "Close")
        // With the downloaded file gone, Play must fail and suggest Download instead.
        File(a.downloads.values.single().localPath).delete()
        click(a, "Play")
        assertTrue(idleUntil { toast()?.startsWith("Playback failed. Try Download instead.") == true })
    }

    @Test fun homeBackgroundKeepsItsHeight() {
        var a = Driver.signIn()
        val full = a.homeView.height
        fun lay(h: Int) = Driver.layHome(a, h)
        lay(full - 50)
        // A shrink of 50 px must not pin the background.
        assertFalse(a.homeBgPinned)
        // A 300 px shrink pins the background at the full height and saves 300 as the keyboard
        // height.
        lay(full - 300); lay(full - 300)
        assertEquals(full, a.homeView.getChildAt(0).height)
        assertEquals(300, a.getSharedPreferences("msb_state", 0).getInt("home_bg_kb_h", 0))
        a = Driver.start()
        // After a restart the saved height pins the background again, with no keyboard laid out.
        assertTrue(idleUntil { a.homeBgPinned })
        assertEquals(a.homeView.height, a.homeView.getChildAt(0).layoutParams.height)
    }
}
