/*
 * Runs a StreamServer on a 300,000-byte temp file and talks to it over raw sockets. It checks
 * status lines, Content-Range headers and bodies for both GET and HEAD. The fetchOk flag sets what
 * the fetch callback returns, so a failing fetch can be provoked.
 */
package com.selvivex.mollywoodsearchbot

import java.io.File
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StreamServerTest {
    // Longer than one chunk, so a whole-file answer takes the chunk loop.
    private val data = ByteArray(300_000) { (it * 31 % 251).toByte() }
    private val file = File.createTempFile("stream", ".bin").apply { writeBytes(data); deleteOnExit() }
    private var fetchOk = true
    private val server = StreamServer(data.size.toLong(), "video/x-matroska", { file.path }, { 0L }, { _, _, _ -> fetchOk })
    private val port = server.start()

    @After fun stop() = server.stop()

    /**
     * The header's end is inclusive, so the to argument here is exclusive: bytes=10-19 covers
     * data[10] up to data[19].
     */
    private fun check(range: String?, status: String, from: Int, to: Int, method: String = "GET") {
        val (head, body) = request(port, range, method)
        assertTrue(head, head.startsWith("HTTP/1.1 $status"))
        assertArrayEquals(if (method == "HEAD") ByteArray(0) else data.copyOfRange(from, to), body)
        if (status == "206") assertTrue(head, head.contains("Content-Range: bytes $from-${to - 1}/${data.size}"))
    }

    @Test fun ranges() {
        check("bytes=10-19", "206", 10, 20)
        check(null, "200", 0, data.size)
        check("bytes=299990-", "206", 299990, data.size)
        // A suffix range takes the last bytes: -5 gives bytes 299995 to 299999.
        check("bytes=-5", "206", data.size - 5, data.size)
        // An end past the file is cut to the last byte.
        check("bytes=299000-999999", "206", 299000, data.size)
        check(null, "200", 0, 0, "HEAD")
        assertTrue(request(port, null, "HEAD").first.contains("Content-Length: ${data.size}"))
    }

    @Test fun errors() {
        // A start at the file size is out of range.
        assertTrue(request(port, "bytes=300000-").first.startsWith("HTTP/1.1 416"))
        assertTrue(request(port, null, "GET", "/other").first.startsWith("HTTP/1.1 404"))
        fetchOk = false
        // With the fetch failing, a ranged GET must answer 502.
        assertTrue(request(port, "bytes=0-9").first.startsWith("HTTP/1.1 502"))
    }

    companion object {
        /** One raw HTTP exchange: the status line and headers, then the body. */
        fun request(port: Int, range: String?, method: String = "GET", path: String = "/video"): Pair<String, ByteArray> =
            Socket("127.0.0.1", port).use { s ->
                s.getOutputStream().write("$method $path HTTP/1.1\r\nHost: x\r\n${range?.let { "Range: $it\r\n" } ?: ""}\r\n".toByteArray())
                // Reads until the server closes the socket, so every answer must end the
                // connection.
                val all = s.getInputStream().readBytes()
                // ISO-8859-1 maps each byte to one char, so this index is also the byte offset of
                // the body.
                val end = String(all, Charsets.ISO_8859_1).indexOf("\r\n\r\n")
                String(all, 0, end, Charsets.ISO_8859_1) to all.copyOfRange(end + 4, all.size)
            }
    }
}
