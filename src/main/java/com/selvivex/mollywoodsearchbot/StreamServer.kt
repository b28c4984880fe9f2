package com.selvivex.mollywoodsearchbot

import java.io.File
import java.io.RandomAccessFile
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicBoolean

// -----------------------------------------------------------------------
//  Local HTTP streaming server: serves the bytes of a local file via
//  HTTP Range requests on 127.0.0.1:<port>/video.
//
//    * A `fetchRange` callback is asked to make sure the requested range
//      is on disk before it is read from the local file and sent.
//
//    - Bound to 127.0.0.1 only. Port chosen by the OS.
//    - Plain java.net.ServerSocket.
//    - HEAD and GET /video with Range: bytes=N-M.
//    - Returns 206 Partial Content with Content-Range for range requests.
// -----------------------------------------------------------------------
class StreamServer(
    private val totalSize: Long,
    private val mimeType: String,
    /** Returns the absolute path of the local file; read fresh each call. */
    private val localPathProvider: () -> String?,
    private val partBaseProvider: () -> Long?,
    /** Ensures the byte range [offset, offset+length) is on disk. Returns true on success, false on failure. */
    private val fetchRange: (offset: Long, length: Long, isCancelled: () -> Boolean) -> Boolean,
    /**
     * Optional diagnostic callback: invoked after a range has been read from
     * the local file. Provides byte offset, length, file size, and whether
     * the first 4 bytes of a chunk at offset 0 match the EBML magic.
     */
    private val diagUpdate: (offset: Long, length: Long, fileSize: Long, ebmlMatchForZero: Boolean?) -> Unit = { _, _, _, _ -> }
) {
    companion object {
        // 256 KiB chunks.
        const val CHUNK_SIZE = 256L * 1024L
    }

    private var serverSocket: ServerSocket? = null
    private var acceptThread: Thread? = null
    val stopped = AtomicBoolean(false)

    private val fetchLock = Any()

    /** Starts the server. Returns the assigned localhost port, or -1 on failure. */
    fun start(): Int {
        return try {
            val ss = ServerSocket(
                0,                       // port 0 = assign automatically
                50,                      // connection backlog
                java.net.InetAddress.getByName("127.0.0.1") // bind loopback only
            )
            serverSocket = ss
            val t = Thread({
                while (!stopped.get()) {
                    try {
                        val client = ss.accept()
                        // One thread per connection with no limit; players often open several
                        // range requests at once.
                        Thread { handleClient(client) }.start()
                    } catch (_: Exception) {
                        // Closing the socket in stop() makes accept throw, which ends the loop.
                        // Other accept errors are ignored and accepting continues.
                        if (stopped.get()) break
                    }
                }
            }, "msb-stream-server")
            // Daemon, so an unstopped server does not keep the JVM alive.
            t.isDaemon = true
            acceptThread = t
            t.start()
            ss.localPort
        } catch (_: Exception) {
            -1
        }
    }

    fun stop() {
        // Repeated calls do nothing. Because stopped stays true, a stopped instance cannot serve
        // again.
        if (!stopped.compareAndSet(false, true)) return
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
    }

    private fun handleClient(client: java.net.Socket) {
        try {
            // Applies to reads only, so a client that never finishes its headers is dropped after
            // 60 s.
            client.soTimeout = 60_000
            val reader = java.io.BufferedReader(
                java.io.InputStreamReader(client.getInputStream(), Charsets.US_ASCII)
            )
            val requestLine = reader.readLine() ?: return
            val isHead = requestLine.startsWith("HEAD ")
            if (!requestLine.startsWith("GET ") && !isHead) return
            val parts = requestLine.split(" ")
            val path = parts.getOrNull(1) ?: return
            if (path != "/video") {
                writeSimple(client, "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                return
            }

            var rangeHeader: String? = null
            var line: String?
            while (true) {
                line = reader.readLine()
                // Headers end at the blank line; null means the client closed early.
                if (line == null || line.isEmpty()) break
                if (line.startsWith("Range:", ignoreCase = true)) {
                    rangeHeader = line.substringAfter(":", "").trim()
                }
            }

            // Without a known size, neither Content-Length nor a range can be answered.
            if (totalSize <= 0) {
                writeSimple(client, "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                return
            }

            var start = 0L
            var end = totalSize - 1
            var isPartialResponse = false
            if (!rangeHeader.isNullOrEmpty()) {
                // Only the first range is used, so a multi-range header like bytes=0-1,5-9 is
                // served as 0-1.
                val m = Regex("bytes=(\\d*)-(\\d*)").find(rangeHeader)
                if (m != null) {
                    isPartialResponse = true
                    val sStr = m.groupValues[1]
                    val eStr = m.groupValues[2]
                    if (sStr.isNotEmpty()) start = sStr.toLongOrNull() ?: 0L
                    else if (eStr.isNotEmpty()) {
                        // Suffix range (last N bytes).
                        val suffixLen = eStr.toLongOrNull() ?: 0L
                        start = (totalSize - suffixLen).coerceAtLeast(0L)
                    }
                    // An open end such as bytes=100- keeps end at totalSize-1. An end past the
                    // file is clamped: bytes=0-5000 on a 1000-byte file gives 0-999.
                    if (eStr.isNotEmpty() && sStr.isNotEmpty()) {
                        end = (eStr.toLongOrNull() ?: (totalSize - 1)).coerceAtMost(totalSize - 1)
                    }
                    // A number that does not parse falls back to 0. The header bytes=- still
                    // counts as partial and returns the whole file as 206.
                    if (start > end || start < 0 || start >= totalSize) {
                        writeSimple(client, "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */${totalSize}\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                        return
                    }
                }
            }

            // Example: bytes=0-99 gives 100.
            val contentLen = end - start + 1

            if (isHead) {
                val hdr = StringBuilder()
                if (isPartialResponse) {
                    hdr.append("HTTP/1.1 206 Partial Content\r\n")
                    hdr.append("Content-Range: bytes ${start}-${end}/${totalSize}\r\n")
                } else {
                    hdr.append("HTTP/1.1 200 OK\r\n")
                }
                hdr.append("Content-Type: ${mimeType}\r\n")
                hdr.append("Accept-Ranges: bytes\r\n")
                hdr.append("Content-Length: ${contentLen}\r\n")
                hdr.append("Connection: close\r\n")
                hdr.append("\r\n")
                writeSimple(client, hdr.toString())
                return
            }

            // Fetch the first chunk before sending response headers, so a failed
            // fetch can still be answered with 502.
            val isCancelled = { client.isClosed || stopped.get() }
            if (isCancelled()) return

            // Example: with start 100 and a large end, the first chunk covers 100..262243, which
            // is 262144 bytes.
            val firstChunkEnd = minOf(start + CHUNK_SIZE - 1, end)
            val firstChunkLen = firstChunkEnd - start + 1
            // Only one fetch-and-read runs at a time across all connections, so a slow fetch for
            // one client holds up every other client waiting on this lock.
            val firstChunkBytes = synchronized(fetchLock) {
                if (fetchRange(start, firstChunkLen, isCancelled)) {
                    readLocalRange(start, firstChunkLen)
                } else null
            }

            if (firstChunkBytes == null) {
                writeSimple(client, "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                return
            }

            val out = client.getOutputStream()
            val hdr2 = StringBuilder()
            if (isPartialResponse) {
                hdr2.append("HTTP/1.1 206 Partial Content\r\n")
                hdr2.append("Content-Range: bytes ${start}-${end}/${totalSize}\r\n")
            } else {
                hdr2.append("HTTP/1.1 200 OK\r\n")
            }
            hdr2.append("Content-Type: ${mimeType}\r\n")
            hdr2.append("Accept-Ranges: bytes\r\n")
            hdr2.append("Content-Length: ${contentLen}\r\n")
            hdr2.append("Connection: close\r\n")
            hdr2.append("\r\n")
            // From here on the status line is sent, so later failures can only cut the body short,
            // never change the status.
            out.write(hdr2.toString().toByteArray(Charsets.US_ASCII))
            out.flush()

            out.write(firstChunkBytes)
            out.flush()
            
            var pos = start + firstChunkLen

            // stop() ends a stream only between chunks. A failed fetch or write also breaks out,
            // so the body can end before Content-Length, and the player sees a truncated response.
            while (pos <= end && !stopped.get()) {
                val chunkEnd = minOf(pos + CHUNK_SIZE - 1, end)
                // chunkLen never exceeds CHUNK_SIZE, so it fits in an Int.
                val chunkLen = (chunkEnd - pos + 1).toInt()
                if (client.isClosed) return

                val bytes = synchronized(fetchLock) {
                    if (fetchRange(pos, chunkLen.toLong(), isCancelled)) {
                        readLocalRange(pos, chunkLen.toLong())
                    } else null
                } ?: break

                try {
                    out.write(bytes)
                    out.flush()
                } catch (_: Exception) {
                    break
                }
                pos += chunkLen
            }
        } catch (_: Exception) {
            // Errors just end the connection.
        } finally {
            try { client.close() } catch (_: Exception) {}
        }
    }

    /** Reads bytes from the local file. Returns null if they are not on disk.
     *  Retries up to 10 times, 100 ms apart.
     */
    private fun readLocalRange(offset: Long, length: Long): ByteArray? {
        // The buffer is sized by an Int, so longer ranges cannot be read in one call.
        if (offset < 0 || length > Int.MAX_VALUE) return null
        val need = length.toInt()
        var attempts = 0
        val maxAttempts = 10
        while (attempts < maxAttempts) {
            try {
                val path = localPathProvider()
                if (!path.isNullOrEmpty()) {
                    val f = File(path)
                    if (f.exists()) {
                        val raf = RandomAccessFile(f, "r")
                        raf.use {
                            val fileLen = raf.length()
                            // A file shorter than offset+length counts as not yet on disk. It is
                            // retried, giving a growing download about one second to catch up.
                            if (fileLen >= offset + length) {
                                raf.seek(offset)
                                val buf = ByteArray(need)
                                var got = 0
                                while (got < need) {
                                    val n = raf.read(buf, got, need - got)
                                    if (n < 0) break
                                    got += n
                                }
                                if (got == need) {
                                    // Diagnostic: for a chunk at offset 0, check whether
                                    // bytes 0..3 == [0x1A, 0x45, 0xDF, 0xA3] (EBML magic).
                                    val ebmlMatchForZero: Boolean? = if (offset == 0L && need >= 4) {
                                        // Stays null for any chunk not at offset 0, so callers can
                                        // tell "not checked" from "no match".
                                        buf[0] == 0x1A.toByte() && buf[1] == 0x45.toByte() && buf[2] == 0xDF.toByte() && buf[3] == 0xA3.toByte()
                                    } else {
                                        null
                                    }
                                    try {
                                        diagUpdate(offset, length, fileLen, ebmlMatchForZero)
                                    } catch (_: Exception) { /* must not break the pipeline */ }
                                    return buf
                                }
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                // Retried below.
            }
            // stop() cuts the retry wait short.
            if (stopped.get()) return null
            try {
                Thread.sleep(100L)
            } catch (_: Exception) {
                // An interrupted sleep gives up instead of retrying.
                return null
            }
            attempts++
        }
        return null
    }

    private fun writeSimple(client: java.net.Socket, text: String) {
        try {
            client.getOutputStream().write(text.toByteArray(Charsets.US_ASCII))
            client.getOutputStream().flush()
        } catch (_: Exception) {}
    }
}
