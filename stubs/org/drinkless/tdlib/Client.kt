// Stand-in for TDLib's Client, Telegram's sign-in and the MollywoodSearchBot, which can't be had
// here. Sign-in takes any phone number with digits and any code; the bot serves the files of the
// folder named by the system property tdlib.standin.files (default stubs/catalog), ids numbered in
// name order so that they stay the same across restarts.
package org.drinkless.tdlib

import java.io.RandomAccessFile
import java.util.BitSet
import java.util.concurrent.Executors
import kotlin.concurrent.thread

class Client private constructor(private val updates: ResultHandler) {
    fun interface ResultHandler { fun onResult(obj: TdApi.Object) }
    fun interface ExceptionHandler { fun onException(e: Throwable) }

    /** One remote file and the byte ranges of it already copied to its local path. */
    private class Remote(val id: Int, val src: java.io.File) {
        var dst: java.io.File? = null
        val have = BitSet()
        var from = 0L
        @Volatile var gen = 0
        @Volatile var active = false
    }

    private val worker = Executors.newSingleThreadExecutor { Thread(it, "tdlib-standin").apply { isDaemon = true } }
    private var state: TdApi.AuthorizationState = TdApi.AuthorizationStateWaitTdlibParameters()
    private var dbDir = java.io.File(".")
    private var filesDir = java.io.File(".")
    private val remotes = (java.io.File(System.getProperty("tdlib.standin.files", "stubs/catalog")).listFiles() ?: arrayOf())
        .filter { it.isFile }.sortedBy { it.name }.mapIndexed { i, f -> Remote(i + 1, f) }

    /** Answers on the stand-in's own thread, as TDLib does; the handler may be null. */
    fun send(function: TdApi.Function, handler: ResultHandler?) {
        worker.execute {
            val r = try { answer(function) } catch (e: Exception) { TdApi.Error(500, e.toString()) }
            handler?.onResult(r)
        }
    }

    private fun setState(s: TdApi.AuthorizationState) {
        state = s
        if (s is TdApi.AuthorizationStateReady) java.io.File(dbDir, "td.binlog").writeText("signed in")
        worker.execute { updates.onResult(TdApi.UpdateAuthorizationState(s)) }
    }

    private fun reply(content: TdApi.MessageContent) =
        worker.execute { updates.onResult(TdApi.UpdateNewMessage(TdApi.Message(BOT_CHAT, content))) }

    private fun answer(f: TdApi.Function): TdApi.Object {
        // As TDLib: nothing but the parameters goes before them.
        if (state is TdApi.AuthorizationStateWaitTdlibParameters && f !is TdApi.SetTdlibParameters && f !is TdApi.GetAuthorizationState)
            return TdApi.Error(400, "Initialization parameters are needed")
        when (f) {
            is TdApi.GetAuthorizationState -> return state
            is TdApi.SetTdlibParameters -> {
                dbDir = java.io.File(f.databaseDirectory).apply { mkdirs() }
                filesDir = java.io.File(f.filesDirectory).apply { mkdirs() }
                setState(if (java.io.File(dbDir, "td.binlog").exists()) TdApi.AuthorizationStateReady() else TdApi.AuthorizationStateWaitPhoneNumber())
            }
            is TdApi.SetAuthenticationPhoneNumber -> {
                if (f.phoneNumber.none { it.isDigit() }) return TdApi.Error(400, "PHONE_NUMBER_INVALID")
                setState(TdApi.AuthorizationStateWaitCode())
            }
            is TdApi.CheckAuthenticationCode -> setState(TdApi.AuthorizationStateReady())
            is TdApi.SearchPublicChat ->
                return if (f.username.equals(BOT, true)) TdApi.Chat(BOT_CHAT) else TdApi.Error(400, "USERNAME_NOT_OCCUPIED")
            is TdApi.SendMessage -> {
                val text = (f.inputMessageContent as TdApi.InputMessageText).text
                val q = text.text.orEmpty().trim()
                if (f.chatId == BOT_CHAT) {
                    val doc = remotes.find { q == "/start ${it.id}" }
                    reply(if (doc != null) TdApi.MessageDocument(TdApi.Document(doc.src.name, mime(doc.src.name), file(doc))) else search(q))
                }
                return TdApi.Message(f.chatId, TdApi.MessageText(text))
            }
            is TdApi.DownloadFile -> {
                // The priority is ignored here, while TDLib rejects a DownloadFile whose priority
                // is outside 1 to 32.
                val r = remotes.find { it.id == f.fileId } ?: return TdApi.Error(404, "Not Found")
                val size = r.src.length()
                synchronized(r) {
                    if (r.dst == null) r.dst = java.io.File(filesDir, "documents/${r.src.name}").apply { parentFile?.mkdirs() }
                    r.from = f.offset
                }
                val end = if (f.limit > 0) minOf(size, f.offset + f.limit) else size
                if (f.synchronous) { copy(r, f.offset, end); return file(r) }
                val g = ++r.gen
                r.active = true
                // Copied in small steps, slowly, so that progress and a pause can be seen.
                thread(isDaemon = true) {
                    while (r.gen == g) {
                        val p = r.have.nextClearBit(f.offset.toInt()).toLong()
                        if (p >= end) break
                        copy(r, p, minOf(end, p + 512))
                        updates.onResult(TdApi.UpdateFile(file(r)))
                        Thread.sleep(250)
                    }
                    if (r.gen == g) { r.active = false; updates.onResult(TdApi.UpdateFile(file(r))) }
                }
                return file(r)
            }
            is TdApi.CancelDownloadFile -> remotes.find { it.id == f.fileId }?.let {
                // This stub ignores onlyIfPending and also stops a running download, while TDLib
                // with that flag set cancels only a download not yet started.
                it.gen++; it.active = false; updates.onResult(TdApi.UpdateFile(file(it)))
            }
            else -> return TdApi.Error(400, "Unsupported ${f.javaClass.simpleName}")
        }
        return TdApi.Ok()
    }

    private fun copy(r: Remote, from: Long, to: Long) = synchronized(r) {
        if (from >= to) return@synchronized
        val buf = ByteArray((to - from).toInt())
        RandomAccessFile(r.src, "r").use { it.seek(from); it.readFully(buf) }
        RandomAccessFile(r.dst!!, "rw").use { it.seek(from); it.write(buf) }
        r.have.set(from.toInt(), to.toInt())
    }

    private fun file(r: Remote): TdApi.File = synchronized(r) {
        val size = r.src.length()
        val path = r.dst?.path ?: ""
        val prefix = if (path.isEmpty()) 0L else r.have.nextClearBit(r.from.toInt()) - r.from
        TdApi.File(r.id, size, TdApi.LocalFile(path, minOf(prefix, size - r.from), r.have.cardinality().toLong(), r.active, r.have.cardinality().toLong() == size))
    }

    /** The bot's search reply: every file whose name holds all the words of the query. */
    private fun search(q: String): TdApi.MessageText {
        val words = q.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val hits = remotes.filter { r -> words.isNotEmpty() && words.all { r.src.name.lowercase().contains(it) } }
        val sb = StringBuilder("Search Query: $q\nTotal results: ${hits.size}\n")
        val entities = ArrayList<TdApi.TextEntity>()
        for (r in hits) {
            entities.add(TdApi.TextEntity(sb.length, r.src.name.length, TdApi.TextEntityTypeTextUrl("https://t.me/$BOT?start=${r.id}")))
            val n = r.src.length()
            sb.append(r.src.name).append(" - [").append(if (n < 1024 * 1024) "%.1f KB".format(n / 1024.0) else "%.1f MB".format(n / 1048576.0)).append("]\n")
        }
        return TdApi.MessageText(TdApi.FormattedText(sb.toString(), entities.toTypedArray()))
    }

    private fun mime(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "mkv" -> "video/x-matroska"; "mp4" -> "video/mp4"; else -> "application/octet-stream"
    }

    companion object {
        private const val BOT = "MollywoodSearchBot"
        private const val BOT_CHAT = 777000L

        /**
         * Both exception handlers are ignored in this stub, while TDLib passes exceptions thrown
         * by the result handlers to them.
         */
        @JvmStatic
        fun create(updateHandler: ResultHandler, updateExceptionHandler: ExceptionHandler?, defaultExceptionHandler: ExceptionHandler?): Client =
            Client(updateHandler).also { it.setState(TdApi.AuthorizationStateWaitTdlibParameters()) }
    }
}
