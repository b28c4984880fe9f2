/*
 * Builds every screen in code and switches among sign-in, search and downloads by visibility, with
 * a player overlay laid on top while a video plays. One TDLib client, kept in the companion and
 * created by the process's first activity, sends its updates to whichever activity is live:
 * sign-in changes go to onAuth, the bot's messages to onBotMessage, and file progress to the
 * downloads map, the preferences and any visible rows. A search sends the query to the bot, whose
 * text reply becomes result cards; a later document reply attaches the file to the card with the
 * same name, which enables Download or Stream. Downloads are saved as tab-joined records under
 * "dl_<fileId>" and come back on the next start. Streaming feeds ExoPlayer from a local
 * StreamServer backed by fetchStreamRange, and closePlayer tears the player, the server and the
 * stream's download down together.
 */
package com.selvivex.mollywoodsearchbot

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi
import org.json.JSONObject

/** The one screen host: sign-in, search, downloads and the player overlay, all built in code. */
class MainActivity : Activity() {
    /**
     * DONE is reached only when an UpdateFile reports a completed download, and no code path moves
     * an entry out of it; onRowAction toggles DOWNLOADING and PAUSED.
     */
    enum class DlStatus { DOWNLOADING, PAUSED, DONE }

    /**
     * fileId is TDLib's file id and the key in downloads; bytes and localPath stay 0 and empty
     * until the first UpdateFile for the file fills them.
     */
    class DownloadEntry(
        val fileId: Int, val name: String, val size: Long, val mimeType: String,
        var status: DlStatus = DlStatus.DOWNLOADING, var localPath: String = "", var bytes: Long = 0,
    )

    /** A search result; doc is set once the bot has sent its file. */
    class ResultCard(val item: ResultParser.ResultItem, val row: LinearLayout) {
        /**
         * Until this is set, refreshResultCard offers only "Get".
         */
        var doc: TdApi.Document? = null
        /**
         * Taken from downloads when the document arrives, or set by download(); once it is
         * non-null the row shows the download's state instead of the Download and Stream buttons.
         */
        var entry: DownloadEntry? = null
    }

    // Written from TDLib's thread as well as the UI thread.
    val downloads = ConcurrentHashMap<Int, DownloadEntry>()
    /**
     * Keyed by TDLib file id, so postRows can find a card's row from an UpdateFile; search()
     * clears it.
     */
    val resultCardViews = ConcurrentHashMap<Int, ResultCard>()
    /**
     * Rows on the Downloads screen by file id; rebuildDownloadsLists replaces them all, so they
     * are the rows of the most recent build.
     */
    private val dlRows = ConcurrentHashMap<Int, LinearLayout>()
    /**
     * Touched only on the UI thread, in the order the results were added; onBotMessage takes the
     * first card whose name matches.
     */
    private val cards = ArrayList<ResultCard>()
    /**
     * Stays 0 until the first SearchPublicChat answer, and until then onUpdate treats no new
     * message as the bot's.
     */
    @Volatile private var botChatId = 0L
    /**
     * The player's progress ticker and chrome-hide timer run on this handler; closePlayer clears
     * every callback on it.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Holds the "dl_<id>" download records and the "home_bg_kb_h" value; lazy, so the first read
     * comes after the activity has its context.
     */
    private val prefs by lazy { getSharedPreferences("msb_state", MODE_PRIVATE) }

    private lateinit var root: FrameLayout
    private lateinit var loginView: LinearLayout
    /**
     * The code field and its Sign in button, hidden until TDLib asks for the code.
     */
    private lateinit var codeViews: List<View>
    lateinit var homeView: FrameLayout
    private lateinit var query: EditText
    private lateinit var status: TextView
    private lateinit var cardList: LinearLayout
    /**
     * Hidden while downloads is empty; refreshGoToDownloads keeps its count current.
     */
    private lateinit var goDownloads: Button
    lateinit var downloadsView: LinearLayout
    /**
     * Child 0 lists downloads in progress and child 1 the finished ones; rebuildDownloadsLists and
     * onIconToggleClick both rely on that order.
     */
    private lateinit var dlLists: LinearLayout

    /**
     * The height applyHomeBgPin fixes the background to; homeBgSavedK starts from the
     * "home_bg_kb_h" preference, 0 when that is absent.
     */
    var homeBgFullH = 0
    var homeBgSavedK = 0
    var homeBgPinned = false

    var playerOverlay: RelativeLayout? = null
    var playerExo: ExoPlayer? = null
    private var playerSurface: TextureView? = null
    private var playerDiag: TextView? = null
    /**
     * 0 for playback of a finished local file, so closePlayer cancels a TDLib download only for a
     * stream.
     */
    private var playerFileId = 0
    private var streamServer: StreamServer? = null
    var playerSeeking = false
    /**
     * A zoom of 1 means no zoom; the focal point is a fraction of the view's width and height, and
     * the pan is in pixels added after zooming.
     */
    var playerZoom = 1f
    var playerFocalFx = 0.5f
    var playerFocalFy = 0.5f
    var playerPanX = 0f
    var playerPanY = 0f
    /**
     * 0 means the video's size is not known yet: applyPlayerScale then does nothing and
     * layoutPlayerChrome treats the picture as filling the full height.
     */
    var playerVideoW = 0
    var playerVideoH = 0
    var playerVideoPAR = 1f
    /**
     * Used as the subtitle text size each time a player opens and, unlike the zoom state, not
     * reset by openPlayer.
     */
    var subtitleFontSp = 18f
    var subtitleFallbackDone = false
    var subtitleSelectMs = 0L

    /**
     * streamDiagRead is read and written under streamDiagLock; streamPartPath and streamPartBase
     * are read and written under streamPartLock, since the player's threads and the UI both reach
     * them.
     */
    val streamDiagLock = Any()
    var streamDiagRead = ""
    val streamPartLock = Any()
    var streamPartPath: String? = null
    var streamPartBase: Long? = null

    /**
     * Restores saved downloads, builds the three screens, and then either creates the TDLib client
     * or asks the existing one for its sign-in state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        homeBgSavedK = prefs.getInt("home_bg_kb_h", 0)
        // Each preference whose key starts with "dl_" is one saved download; the id is the key
        // after those three characters, so "dl_42" gives 42.
        for ((k, v) in prefs.all) if (k.startsWith("dl_")) {
            // Fields in persist's order: name, size, MIME type, status, local path, bytes.
            val p = v.toString().split('\t')
            // A download doesn't outlive the process, so one that was running comes back paused.
            val st = DlStatus.valueOf(p[3]).let { if (it == DlStatus.DOWNLOADING) DlStatus.PAUSED else it }
            downloads[k.substring(3).toInt()] = DownloadEntry(k.substring(3).toInt(), p[0], p[1].toLong(), p[2], st, p[4], p[5].toLong())
        }
        val d = resources.displayMetrics.density

        val phone = edit("Phone number", InputType.TYPE_CLASS_PHONE)
        val code = edit("Code", InputType.TYPE_CLASS_NUMBER)
        // Sends the trimmed code as CheckAuthenticationCode; ask refuses an empty field.
        val codeBtn = btn("Sign in") { ask(code, "Enter the code") { TdApi.CheckAuthenticationCode(it) } }
        codeViews = listOf(code, codeBtn)
        codeViews.forEach { it.visibility = View.GONE }
        loginView = col(img(R.drawable.login_logo, 96), text("Sign in to Telegram", 20f), phone,
            btn("Send code") { ask(phone, "Enter your phone number") { TdApi.SetAuthenticationPhoneNumber(it) } }, code, codeBtn)

        query = edit("Movie name", InputType.TYPE_CLASS_TEXT)
        status = text("")
        cardList = col()
        // Rebuilds the lists before showing the screen so they match the current downloads map.
        goDownloads = btn("Downloads") { rebuildDownloadsLists(); show(downloadsView) }
        goDownloads.setCompoundDrawablesWithIntrinsicBounds(R.drawable.download_icon, 0, 0, 0)
        homeView = FrameLayout(this)
        homeView.addView(ImageView(this).apply { setImageResource(R.drawable.home_bg); scaleType = ImageView.ScaleType.CENTER_CROP },
            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        homeView.addView(ScrollView(this).apply { addView(col(img(R.drawable.app_logo, 72), query, btn("Search") { search() }, goDownloads, status, cardList)) })
        // HomeBgLayoutListener watches home's layout passes; applyHomeBgPin and the homeBg fields
        // are its state.
        homeView.viewTreeObserver.addOnGlobalLayoutListener(HomeBgLayoutListener(this))

        dlLists = col(col(), col())
        val going = img(R.drawable.download_icon, 44).apply { contentDescription = "In progress" }
        val done = img(R.drawable.file_thumb, 44).apply { contentDescription = "Finished" }
        // Both icons share one listener, which gets the clicked view.
        for (i in listOf(going, done)) i.setOnClickListener(IconToggleClickListener(dlLists, this, going, done, d))
        downloadsView = col(row(btn("Back") { refreshGoToDownloads(); show(homeView) }, btn("Clear all") { confirmClearAll() }),
            row(going, done), ScrollView(this).apply { addView(dlLists) })
        // Starts with the in-progress list shown and its icon highlighted.
        onIconToggleClick(dlLists, going, done, d, going)

        root = FrameLayout(this).apply { setBackgroundColor(0xFF263238.toInt()) }
        // All three screens are stacked at full size; show() keeps exactly one of them visible.
        for (v in listOf(loginView, homeView, downloadsView)) root.addView(v, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)
        // Sign-in shows first even for a signed-in user; onAuth moves to home on
        // AuthorizationStateReady.
        show(loginView)
        // The process's first activity creates the client; a later one asks it where sign-in stands.
        val first = live == null
        live = this
        // The callback reads live each time, so updates reach the newest activity rather than the
        // one that created the client.
        if (first) sharedClient = Client.create({ live?.onUpdate(it) }, null, null)
        else sharedClient.send(TdApi.GetAuthorizationState()) { if (it is TdApi.AuthorizationState) onAuth(it) }
    }

    private fun px(dp: Int) = (dp * resources.displayMetrics.density).toInt()
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    private fun text(s: String, sp: Float = 15f) = TextView(this).apply { text = s; textSize = sp; setTextColor(Color.WHITE) }
    private fun btn(s: String, click: () -> Unit) = Button(this).apply { text = s; setOnClickListener { click() } }
    private fun col(vararg vs: View) = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(px(8), px(4), px(8), px(4)); vs.forEach { addView(it) } }
    private fun row(vararg vs: View) = LinearLayout(this).apply { vs.forEach { addView(it) } }
    private fun img(res: Int, w: Int, h: Int = w) = ImageView(this).apply { setImageResource(res); setPadding(px(4), px(4), px(4), px(4)); layoutParams = LinearLayout.LayoutParams(px(w), px(h)) }
    private fun edit(hint: String, type: Int) = EditText(this).apply { this.hint = hint; inputType = type; setTextColor(Color.WHITE); setHintTextColor(0xFF90A4AE.toInt()) }
    /**
     * Compares by identity; the player overlay is a separate child of root and isn't touched here.
     */
    private fun show(v: View) { for (s in listOf(loginView, homeView, downloadsView)) s.visibility = if (s === v) View.VISIBLE else View.GONE }
    /**
     * Anything other than a TdApi.Error is ignored; the toast is posted because TDLib calls back
     * on its own thread.
     */
    private fun showError(r: TdApi.Object) { if (r is TdApi.Error) runOnUiThread { toast(r.message) } }

    /** Sends a sign-in step; an empty field is refused before anything reaches TDLib. */
    private fun ask(field: EditText, refusal: String, make: (String) -> TdApi.Function) {
        // Trimmed, so a field of spaces counts as empty.
        val t = field.text.toString().trim()
        if (t.isEmpty()) toast(refusal) else sharedClient.send(make(t), ::showError)
    }

    // TDLib's thread: screen changes are posted to the UI thread.
    private fun onUpdate(o: TdApi.Object) {
        // Update types other than these three are dropped.
        when (o) {
            is TdApi.UpdateAuthorizationState -> onAuth(o.authorizationState)
            is TdApi.UpdateNewMessage -> if (o.message.chatId == botChatId) runOnUiThread { onBotMessage(o.message.content) }
            is TdApi.UpdateFile -> downloads[o.file.id]?.let { e ->
                e.bytes = o.file.local.downloadedSize
                // Only downloads registered in the map are tracked; updates for other files, such
                // as one being streamed, are ignored here.
                e.localPath = o.file.local.path
                // True only the first time completion is seen, so the list rebuild below runs once
                // per file.
                val done = o.file.local.isDownloadingCompleted && e.status != DlStatus.DONE
                if (done) e.status = DlStatus.DONE
                // Every progress update is saved and pushed to any visible rows.
                persist(e); postRows(e)
                // Rebuilds only while the Downloads screen is showing, moving the entry to the
                // finished list.
                if (done) runOnUiThread { if (downloadsView.visibility == View.VISIBLE) rebuildDownloadsLists() }
            }
        }
    }

    // On the UI thread: the first update may come before Client.create has returned to onCreate.
    private fun onAuth(s: TdApi.AuthorizationState) = runOnUiThread {
        // Any other state is ignored, so the sign-in screen stays as it is.
        when (s) {
            is TdApi.AuthorizationStateWaitTdlibParameters -> sharedClient.send(TdApi.SetTdlibParameters(
                File(tdlibCacheDir(), "db").path, File(tdlibCacheDir(), "files").path, TdConfig.API_ID, TdConfig.API_HASH), ::showError)
            is TdApi.AuthorizationStateWaitCode -> codeViews.forEach { it.visibility = View.VISIBLE }
            is TdApi.AuthorizationStateReady -> { show(homeView); refreshGoToDownloads() }
        }
    }

    private fun search() {
        val q = query.text.toString().trim()
        // An empty query only shows a toast; the previous results stay.
        if (q.isEmpty()) return toast("Type a movie name")
        // Old cards and their file-id map are dropped, so a late document reply is matched only
        // against the new results.
        cards.clear(); resultCardViews.clear(); cardList.removeAllViews()
        status.text = "Searching…"
        botSend(q)
    }

    /**
     * Looks the bot's chat up by username on every send, then sends the text; a failure at either
     * step only shows a toast.
     */
    private fun botSend(msg: String) = sharedClient.send(TdApi.SearchPublicChat(BOT)) { chat ->
        if (chat !is TdApi.Chat) return@send showError(chat)
        // Set before the message is sent, so onUpdate can recognise the bot's reply as it arrives.
        botChatId = chat.id
        sharedClient.send(TdApi.SendMessage(chat.id, TdApi.InputMessageText(TdApi.FormattedText(msg, arrayOf()))), ::showError)
    }

    /**
     * Runs on the UI thread, since onUpdate posts it there.
     */
    private fun onBotMessage(c: TdApi.MessageContent) {
        if (c is TdApi.MessageDocument) {
            // A document is tied to a result by its file name; when no card matches, the message
            // is ignored.
            val card = cards.find { it.item.name == c.document.fileName } ?: return
            val id = c.document.document.id
            // Taking the entry from downloads makes a file that was downloaded before show its
            // saved state right away.
            card.doc = c.document; resultCardViews[id] = card; card.entry = downloads[id]
            refreshResultCard(card)
        } else if (c is TdApi.MessageText) when (ResultParser.classifyResults(c.text)) {
            1 -> ResultParser.parseResults(c.text).let { items -> status.text = "${items.size} found"; items.forEach(::addCard) }
            2 -> status.text = "No results"
        }
    }

    private fun addCard(item: ResultParser.ResultItem) {
        // The placeholder stays when no poster is found.
        val thumb = img(R.drawable.file_thumb, 56, 80)
        val card = ResultCard(item, LinearLayout(this))
        cards.add(card); cardList.addView(row(thumb, col(text(item.name, 16f), text(item.sizeText, 13f), card.row))); refreshResultCard(card)
        // Drops the extension, turns dots and underscores into spaces, then cuts everything from a
        // 19xx or 20xx year onward: "Some.Movie.2019.1080p.mkv" becomes "Some Movie".
        val title = item.name.substringBeforeLast('.').replace(Regex("[._]"), " ").replace(Regex("\\s+(19|20)\\d\\d\\b.*"), "").trim()
        // Network and disk work runs on a new thread; only the bitmap is handed back to the UI
        // thread.
        thread { poster(title)?.let { b -> runOnUiThread { thumb.setImageBitmap(b) } } }
    }

    /** The title's poster: the digest-named cache file, else TMDb's, else OMDb's, which is then cached. */
    private fun poster(title: String): Bitmap? {
        // Equal titles map to one file name, so each title is fetched from the network at most
        // once while its file exists.
        val f = File(cacheDir, "posters/" + MessageDigest.getInstance("SHA-256").digest(title.toByteArray()).joinToString("", transform = Sha256ByteFormatter))
        if (!f.isFile) {
            val q = URLEncoder.encode(title, "UTF-8")
            // No results, a missing poster or a network error at TMDb falls through to OMDb; when
            // both fail, nothing is cached and the call returns null.
            val bytes = runCatching {
                val json = JSONObject(URL("${TmdbConfig.API_BASE}/search/movie?api_key=${TmdbConfig.API_KEY}&query=$q").readText())
                URL(TmdbConfig.IMAGE_BASE + json.getJSONArray("results").getJSONObject(0).getString("poster_path")).readBytes()
            }.recoverCatching {
                URL(JSONObject(URL("${OmdbConfig.API_BASE}/?apikey=${OmdbConfig.API_KEY}&t=$q").readText()).getString("Poster")).readBytes()
            }.getOrNull() ?: return null
            f.parentFile?.mkdirs(); f.writeBytes(bytes)
        }
        // BitmapFactory gives null for bytes it can't decode.
        return BitmapFactory.decodeFile(f.path)
    }

    /**
     * Three states: no document yet gives "Get", a document with no download gives Download and
     * Stream, and a download gives its state row.
     */
    fun refreshResultCard(card: ResultCard) {
        val row = card.row
        val e = card.entry
        row.removeAllViews()
        row.orientation = if (e == null) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        when {
            // Sends "/start" with the card's start parameter to the bot; the document it sends
            // back is what fills doc.
            card.doc == null -> row.addView(btn("Get") { botSend("/start ${card.item.startParam}") })
            e == null -> { row.addView(btn("Download") { download(card) }); row.addView(btn("Stream") { stream(card) }) }
            else -> stateRow(e, row)
        }
    }

    /**
     * A new entry starts as DOWNLOADING with no bytes and no path.
     */
    private fun entryOf(doc: TdApi.Document) = DownloadEntry(doc.document.id, doc.fileName, doc.document.size, doc.mimeType)

    private fun download(card: ResultCard) {
        // The Download button exists only once doc is set, so doc is non-null here.
        val e = entryOf(card.doc!!)
        // Registered and saved before the request, so the first UpdateFile already finds the
        // entry.
        downloads[e.fileId] = e; card.entry = e; persist(e)
        refreshResultCard(card); refreshGoToDownloads()
        // Limit 0 asks TDLib for the whole file from offset 0; the answer is ignored, and progress
        // comes through UpdateFile.
        sharedClient.send(TdApi.DownloadFile(e.fileId, 1, 0, 0, false), null)
    }

    /** A download's row: its state and amount, a progress bar, and the button for the next step. */
    private fun stateRow(e: DownloadEntry, row: LinearLayout) {
        // Three children in this order, text, bar, button; rowTask takes child 2 as the button,
        // and postRows checks for three children.
        row.addView(text("", 13f))
        // The bar counts in permille.
        row.addView(ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000 })
        row.addView(btn("") { onRowAction(e) })
        // Fills the row at once instead of waiting for the next update.
        rowTask(e, row).run()
    }

    private fun rowTask(e: DownloadEntry, row: LinearLayout): ButtonRowUpdateTask {
        // Below 1 MiB in KB, else in MB: 524288 gives "512.0 KB" and 3145728 gives "3.0 MB".
        fun size(n: Long) = if (n < 1048576) "%.1f KB".format(n / 1024.0) else "%.1f MB".format(n / 1048576.0)
        val (label, action, color) = when (e.status) {
            DlStatus.DOWNLOADING -> Triple("Downloading", "Pause", 0xFF1E88E5)
            DlStatus.PAUSED -> Triple("Paused", "Resume", 0xFFEF6C00)
            DlStatus.DONE -> Triple("Downloaded", "Play", 0xFF2E7D32)
        }
        // A finished file shows only its size; otherwise "done / total". The permille is
        // bytes*1000/size, so 250 of 1000 bytes gives 250, and a size of 0 gives 0 with no
        // division.
        return ButtonRowUpdateTask(this, label, if (e.status == DlStatus.DONE) size(e.size) else "${size(e.bytes)} / ${size(e.size)}", action, row,
            resources.displayMetrics.density, if (e.size > 0) (e.bytes * 1000 / e.size).toInt() else 0, color.toInt(), row.getChildAt(2) as Button)
    }

    private fun postRows(e: DownloadEntry) {
        // Posted because TDLib's thread calls this; a card row that still holds Get or Download
        // and Stream has fewer than three children and is skipped.
        for (row in listOfNotNull(resultCardViews[e.fileId]?.row, dlRows[e.fileId])) if (row.childCount == 3) runOnUiThread(rowTask(e, row))
    }

    /**
     * Children that aren't a TextView or a ProgressBar are left alone.
     */
    fun updateButtonRow(state: String, amount: String, action: String, row: LinearLayout, density: Float, permille: Int, color: Int, button: Button) {
        (row.getChildAt(0) as? TextView)?.text = "$state  $amount"
        (row.getChildAt(1) as? ProgressBar)?.progress = permille
        button.text = action
        button.setTextColor(Color.WHITE)
        // A new drawable each call, so the colour follows the state.
        button.background = GradientDrawable().apply { setColor(color); cornerRadius = 8 * density }
    }

    /**
     * Flips the status before telling TDLib, so the row changes at once.
     */
    private fun onRowAction(e: DownloadEntry) {
        when (e.status) {
            DlStatus.DOWNLOADING -> { e.status = DlStatus.PAUSED; sharedClient.send(TdApi.CancelDownloadFile(e.fileId, false), null) }
            DlStatus.PAUSED -> { e.status = DlStatus.DOWNLOADING; sharedClient.send(TdApi.DownloadFile(e.fileId, 1, 0, 0, false), null) }
            // Playback of a finished file passes fileId 0, so closing the player doesn't cancel
            // anything; the return also skips saving.
            DlStatus.DONE -> return openPlayer(e.name, Uri.fromFile(File(e.localPath)).toString(), 0)
        }
        persist(e); postRows(e)
    }

    /**
     * Saves six tab-joined fields, for example "a.mkv\t1000\tvideo/mp4\tPAUSED\t\t0"; onCreate
     * splits them in the same order.
     */
    private fun persist(e: DownloadEntry) = prefs.edit()
        .putString("dl_${e.fileId}", listOf(e.name, e.size, e.mimeType, e.status, e.localPath, e.bytes).joinToString("\t")).apply()

    /**
     * Without the record, onCreate won't restore the download.
     */
    fun removePersisted(fileId: Int) = prefs.edit().remove("dl_$fileId").apply()

    fun refreshGoToDownloads() {
        goDownloads.visibility = if (downloads.isEmpty()) View.GONE else View.VISIBLE
        goDownloads.text = "Downloads (${downloads.size})"
    }

    /** lists holds the in-progress list and then the finished one; the clicked icon picks which shows. */
    fun onIconToggleClick(lists: LinearLayout, going: ImageView, done: ImageView, density: Float, clicked: View) {
        lists.getChildAt(0).visibility = if (clicked === done) View.GONE else View.VISIBLE
        lists.getChildAt(1).visibility = if (clicked === done) View.VISIBLE else View.GONE
        for (i in listOf(going, done)) i.background = if (i !== clicked) null else GradientDrawable().apply { setColor(0xFF546E7A.toInt()); cornerRadius = 8 * density }
    }

    fun rebuildDownloadsLists() {
        // Cleared first, so postRows never writes into rows of the discarded lists.
        dlRows.clear()
        // Sorting by name before partition keeps both lists in name order; partition's first list
        // holds the DONE entries.
        val (done, going) = downloads.values.sortedBy { it.name }.partition { it.status == DlStatus.DONE }
        // Index 0 fills the in-progress list and index 1 the finished one, matching dlLists'
        // children.
        for ((i, entries) in listOf(going, done).withIndex()) {
            val list = dlLists.getChildAt(i) as LinearLayout
            list.removeAllViews()
            if (entries.isEmpty()) list.addView(text("Nothing here"))
            for (e in entries) { val row = col(); stateRow(e, row); dlRows[e.fileId] = row; list.addView(col(text(e.name, 16f), row)) }
        }
    }

    private fun confirmClearAll() {
        // The counts are taken when the dialog opens, and the action gets the same file list and a
        // copy of the entries.
        val files = tdlibCacheDir().walk().filter { it.isFile }.toList()
        val countText = "${downloads.size} downloads and ${files.size} cached files"
        AlertDialog.Builder(this).setMessage("Delete $countText?")
            .setPositiveButton("Delete") { _, _ -> ConfirmClearAllAction(downloads.values.toList(), this, files, countText)() }
            .setNegativeButton("Cancel", null).show()
    }

    fun tdlibCacheDir() = File(cacheDir, "tdlib")

    /**
     * Every download's path plus the stream's part file, which counts only while a stream server
     * exists; empty paths are dropped and the rest made canonical so they compare equal to walked
     * files.
     */
    fun protectedCachePaths(): Set<String> {
        val streamed = synchronized(streamPartLock) { streamPartPath }.takeIf { streamServer != null }
        return (downloads.values.map { it.localPath } + listOfNotNull(streamed)).filter { it.isNotEmpty() }.map { File(it).canonicalPath }.toSet()
    }

    private fun stream(card: ResultCard) {
        val e = entryOf(card.doc!!)
        thread {
            // When the probe fails, the first chunk is fetched before the player opens, blocking
            // this worker thread until TDLib has it.
            if (!StreamHeadOkProbe()) fetchStreamRange(e, 0, StreamServer.CHUNK_SIZE, StreamNotCancelled)
            runOnUiThread {
                val s = StreamServer(e.size, e.mimeType, StreamPartPathProvider(this), StreamPartBaseProvider(this), StreamRangeFetcher(this, e), StreamDiagRecorder(this))
                streamServer = s
                // The server's port comes from start(); passing fileId makes closePlayer cancel
                // the stream's download.
                openPlayer(e.name, "http://127.0.0.1:${s.start()}/video", e.fileId)
            }
        }
    }

    /** Has TDLib put [offset, offset+limit) of the file on disk; waits for it until cancelled. */
    fun fetchStreamRange(entry: DownloadEntry, offset: Long, limit: Long, isCancelled: () -> Boolean): Boolean {
        val answer = LinkedBlockingQueue<TdApi.Object>()
        // The answer arrives on TDLib's thread; the queue hands it to this one.
        sharedClient.send(TdApi.DownloadFile(entry.fileId, 32, offset, limit, true)) { answer.put(it) }
        var r: TdApi.Object? = null
        // Polls in 100 ms steps, so a cancellation is seen within about that time and gives false.
        while (r == null && !isCancelled()) r = answer.poll(100, TimeUnit.MILLISECONDS)
        // An error, or no answer before cancellation, gives false.
        val f = r as? TdApi.File ?: return false
        synchronized(streamPartLock) { streamPartPath = f.local.path; streamPartBase = offset }
        // The prefix counts from offset, and the last range may be short: for a 10 MB file, offset
        // 9 MB and limit 2 MB, 1 MB is enough.
        return f.local.downloadedPrefixSize >= minOf(limit, f.size - offset)
    }

    /**
     * Callable from any thread; the text is read under its lock and shown on the UI thread.
     */
    fun postStreamDiag() = runOnUiThread { playerDiag?.text = synchronized(streamDiagLock) { streamDiagRead }.trim() }

    private fun openPlayer(name: String, uri: String, fileId: Int) {
        val d = resources.displayMetrics.density
        val overlay = RelativeLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val surface = TextureView(this)
        // Hidden until a cue arrives; the shadow keeps it readable on light frames.
        val subtitleText = text("", subtitleFontSp).apply { gravity = Gravity.CENTER; visibility = View.GONE; setShadowLayer(4f, 0f, 0f, Color.BLACK) }
        val loadingCircle = ProgressBar(this)
        val topGradient = View(this).apply { background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xB0000000.toInt(), 0)) }
        val title = text(name, 17f)
        val closeBtn = btn("Close") { closePlayer() }
        val playBtn = btn("Pause") { playerExo?.let { if (it.playWhenReady) it.pause() else it.play() } }
        val seekBar = SeekBar(this)
        val timeText = text("0:00 / 0:00", 13f)
        // The seek bar's weight of 1 gives it the width the other controls leave.
        val controllerBar = row(playBtn, seekBar, timeText, btn("Tracks") { showTracks() }).apply { gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(0xB0000000.toInt()) }
        seekBar.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        val diag = text("", 11f)
        overlay.addView(surface, RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        overlay.addView(topGradient, RelativeLayout.LayoutParams(MATCH_PARENT, px(96)))
        // These four are placed by layoutPlayerChrome once the overlay has a size.
        for (v in listOf(subtitleText, title, closeBtn, controllerBar)) overlay.addView(v, RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        overlay.addView(diag, RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { setMargins(px(16), px(64), 0, 0) })
        overlay.addView(loadingCircle, RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { addRule(RelativeLayout.CENTER_IN_PARENT) })

        val p = ExoPlayer.Builder(this).build()
        playerExo = p; playerOverlay = overlay; playerSurface = surface; playerDiag = diag; playerFileId = fileId
        // Resets zoom, pan and video size per video; subtitleFontSp carries over.
        playerZoom = 1f; playerPanX = 0f; playerPanY = 0f; playerVideoW = 0; playerVideoH = 0; playerVideoPAR = 1f
        subtitleFallbackDone = false
        // A shared flag, so the listeners, the tap handler and the hide timer agree on whether the
        // chrome shows.
        val chromeVisible = Ref.BooleanRef().apply { element = true }
        // Hides only while the video plays and the user isn't dragging the seek bar.
        val hide = Runnable {
            if (playerExo?.isPlaying == true && !playerSeeking) setChromeVisible(chromeVisible, title, closeBtn, topGradient, controllerBar, overlay, this, d, subtitleText, false)
        }
        p.addListener(StreamPlayerListener(subtitleText, loadingCircle, ui, hide, this, chromeVisible, title, closeBtn, topGradient, controllerBar, overlay, d))
        seekBar.setOnSeekBarChangeListener(StreamPlayerSeekListener(timeText, this, ui, hide, chromeVisible, seekBar))
        val chromeLayout = Runnable(PlayerChromeLayoutAction(overlay, d, this, closeBtn, title, controllerBar, subtitleText))
        // Only a change of size re-places the chrome: placing it lays the overlay out again.
        overlay.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if (r - l != or - ol || b - t != ob - ot) { overlay.post(chromeLayout); applyPlayerScale() }
        }

        // Flags shared with PlayerPinchListener: a pinch in progress, a drag started, and the need
        // to re-anchor the drag.
        val gPinching = Ref.BooleanRef(); val gSwiping = Ref.BooleanRef(); val gReanchor = Ref.BooleanRef()
        val pinch = ScaleGestureDetector(this, PlayerPinchListener(gPinching, gSwiping, surface, this, gReanchor))
        // The last touch point and whether the gesture can still be a tap, kept across calls of
        // the listener below.
        var lx = 0f; var ly = 0f; var tap = false
        surface.setOnTouchListener { _, ev ->
            pinch.onTouchEvent(ev)
            // Every event goes through the pinch detector first.
            when (ev.actionMasked) {
                // A new touch starts as a possible tap with no drag.
                MotionEvent.ACTION_DOWN -> { lx = ev.x; ly = ev.y; tap = true; gSwiping.element = false; gReanchor.element = false }
                // A second finger means no tap.
                MotionEvent.ACTION_POINTER_DOWN -> tap = false
                // Moves are ignored during a pinch and while more than one finger is down.
                MotionEvent.ACTION_MOVE -> if (!gPinching.element && ev.pointerCount == 1) {
                    // The finger left down after a pinch starts a fresh drag, so the picture doesn't jump.
                    if (gReanchor.element) { lx = ev.x; ly = ev.y; gReanchor.element = false }
                    // The drag starts once the finger has moved 12 dp in x plus y, for example 24
                    // px at density 2, and then the gesture is no longer a tap.
                    if (!gSwiping.element && Math.abs(ev.x - lx) + Math.abs(ev.y - ly) > 12 * d) { gSwiping.element = true; tap = false }
                    if (gSwiping.element) {
                        // Panning only applies when zoomed; at zoom 1 the drag just tracks the
                        // finger.
                        if (playerZoom > 1f) { playerPanX += ev.x - lx; playerPanY += ev.y - ly; applyPlayerScale() }
                        lx = ev.x; ly = ev.y
                    }
                }
                // A tap flips the chrome and restarts the hide timer.
                MotionEvent.ACTION_UP -> if (tap) {
                    setChromeVisible(chromeVisible, title, closeBtn, topGradient, controllerBar, overlay, this, d, subtitleText, !chromeVisible.element)
                    pokeChromeTimer(ui, hide, this, chromeVisible)
                }
            }
            true
        }
        val subAdjusting = Ref.BooleanRef(); val subWasPlaying = Ref.BooleanRef()
        val subPinch = ScaleGestureDetector(this, SubtitleScaleListener(subAdjusting, this, subWasPlaying, subtitleText))
        subtitleText.setOnTouchListener { _, ev ->
            subPinch.onTouchEvent(ev)
            // Playback that the adjustment paused resumes when the fingers lift.
            if (ev.actionMasked == MotionEvent.ACTION_UP && subAdjusting.element) { subAdjusting.element = false; if (subWasPlaying.element) playerExo?.play() }
            // The touch is consumed, so it doesn't reach the video surface below.
            true
        }
        // A 500 ms ticker for the seek bar, the time and the play button; it stops once playerExo
        // is null, and closePlayer also removes it.
        ui.post(object : Runnable {
            override fun run() {
                val q = playerExo ?: return
                if (!playerSeeking) {
                    // Skipped while the user drags the seek bar; a duration that isn't known yet
                    // is negative, so it is raised to 0.
                    seekBar.max = q.duration.coerceAtLeast(0).toInt(); seekBar.progress = q.currentPosition.toInt()
                    timeText.text = "${fmtTime(q.currentPosition)} / ${fmtTime(q.duration)}"
                }
                // Follows playWhenReady, which the button toggles.
                playBtn.text = if (q.playWhenReady) "Pause" else "Play"
                ui.postDelayed(this, 500)
            }
        })
        // Added last, so it covers every screen.
        root.addView(overlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        p.setVideoTextureView(surface)
        p.setMediaItem(MediaItem.fromUri(uri))
        p.prepare(); p.play()
    }

    private fun showTracks() {
        val p = playerExo ?: return
        val names = ArrayList<String>(); val picks = ArrayList<TrackSelectAction>()
        // Only audio and subtitle groups are listed, one item per track.
        for (g in p.currentTracks.groups) if (g.type == C.TRACK_TYPE_AUDIO || g.type == C.TRACK_TYPE_TEXT) for (i in 0 until g.length) {
            val f = g.getTrackFormat(i)
            // The label falls back to the language, then to a 1-based number; a tick marks tracks
            // that are selected.
            names.add((if (g.type == C.TRACK_TYPE_TEXT) "Subtitles: " else "Audio: ") + (f.label ?: f.language ?: "#${i + 1}") + if (g.isTrackSelected(i)) " ✓" else "")
            // picks runs parallel to names, so the dialog's index w picks the matching track.
            picks.add(TrackSelectAction(p, g.type, g, i, this))
        }
        if (names.isEmpty()) return toast("No audio or subtitle tracks")
        AlertDialog.Builder(this).setTitle("Tracks").setItems(names.toTypedArray()) { _, w -> picks[w]() }.show()
    }

    private fun closePlayer() {
        // Stops the ticker and the hide timer; ui's callbacks belong to the player alone.
        ui.removeCallbacksAndMessages(null)
        // The server is stopped before the player is released.
        streamServer?.stop(); streamServer = null
        playerExo?.release(); playerExo = null
        // A stream's TDLib download stops with it.
        if (playerFileId != 0) sharedClient.send(TdApi.CancelDownloadFile(playerFileId, false), null)
        // Clearing playerSurface makes applyPlayerScale a no-op until the next open.
        root.removeView(playerOverlay); playerOverlay = null; playerSurface = null; playerDiag = null
    }

    /** TextureView stretches the picture to the view: fit it to the video's shape (pixel aspect included), then zoom about the focus, then pan. */
    fun applyPlayerScale() {
        val s = playerSurface ?: return
        val w = s.width.toFloat(); val h = s.height.toFloat()
        // Nothing happens until both the view and the video have a size.
        if (w <= 0 || h <= 0 || playerVideoW <= 0 || playerVideoH <= 0) return
        // The display aspect, pixel aspect included: 1440 x 1080 with PAR 4/3 gives 16/9.
        val ar = playerVideoW * playerVideoPAR / playerVideoH
        // The fitted width: in a 1000 x 1000 view a 16/9 video is 1000 wide and 562.5 high, scaled
        // by 1 and 0.5625 about the centre.
        val fw = minOf(w, h * ar)
        val m = Matrix()
        m.setScale(fw / w, fw / ar / h, w / 2, h / 2)
        // The zoom is about the focal point and the pan comes after it, in screen pixels.
        m.postScale(playerZoom, playerZoom, playerFocalFx * w, playerFocalFy * h)
        m.postTranslate(playerPanX, playerPanY)
        s.setTransform(m)
    }

    /** Fixes the background at the full height, so the keyboard crops it instead of squashing it. */
    fun applyHomeBgPin() {
        // Child 0 is the background ImageView that onCreate adds first.
        val bg = homeView.getChildAt(0)
        bg.layoutParams.height = homeBgFullH
        bg.requestLayout()
        homeBgPinned = true
    }

    companion object {
        /**
         * The username botSend looks up.
         */
        private const val BOT = "MollywoodSearchBot"
        /**
         * Set in onCreate by the first activity.
         */
        lateinit var sharedClient: Client
        // The activity that TDLib's updates go to; the client outlives any one activity.
        private var live: MainActivity? = null

        /**
         * Whole seconds, with hours only from 3600 s up: 3723000 ms gives "1:02:03", 83000 gives
         * "1:23", and negative values give "0:00".
         */
        fun fmtTime(ms: Long): String {
            val s = ms.coerceAtLeast(0) / 1000
            return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
        }

        /** Restarts the 3 s hide timer; only shown chrome over a playing video hides by itself. */
        fun pokeChromeTimer(handler: Handler, hide: Runnable, activity: MainActivity, chromeVisible: Ref.BooleanRef) {
            handler.removeCallbacks(hide)
            // Not re-posted while the chrome is hidden or the video is paused.
            if (chromeVisible.element && activity.playerExo?.isPlaying == true) handler.postDelayed(hide, 3000)
        }

        fun setChromeVisible(chromeVisible: Ref.BooleanRef, title: TextView, closeBtn: Button, topGradient: View, controllerBar: LinearLayout,
                             overlay: RelativeLayout, activity: MainActivity, density: Float, subtitleText: TextView, visible: Boolean) {
            chromeVisible.element = visible
            for (v in listOf(title, closeBtn, topGradient, controllerBar)) v.visibility = if (visible) View.VISIBLE else View.GONE
            // Laid out again because the subtitles' position depends on the bar's visibility.
            layoutPlayerChrome(overlay, density, activity, closeBtn, title, controllerBar, subtitleText)
        }

        fun layoutPlayerChrome(overlay: RelativeLayout, density: Float, activity: MainActivity, closeBtn: Button, title: TextView,
                               controllerBar: LinearLayout, subtitleText: TextView) {
            val m = (8 * density).toInt()
            fun lp(v: View) = v.layoutParams as RelativeLayout.LayoutParams
            lp(closeBtn).apply { addRule(RelativeLayout.ALIGN_PARENT_TOP); addRule(RelativeLayout.ALIGN_PARENT_RIGHT); setMargins(m, m, m, m) }
            // The right margin keeps the title clear of the close button; before the first layout
            // that width is 0.
            lp(title).apply { addRule(RelativeLayout.ALIGN_PARENT_TOP); setMargins(2 * m, 2 * m, closeBtn.width + 2 * m, 0) }
            lp(controllerBar).apply { width = MATCH_PARENT; addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) }
            // Subtitles sit on the picture's lower edge, or above the controller bar while it shows.
            val w = overlay.width; val h = overlay.height
            // The picture's height when fitted to the width, capped at the overlay's: a 1920 x
            // 1080 video in a 1000 x 2000 overlay gives 562.5, leaving (2000 - 562.5) / 2 ≈ 718 px
            // below.
            val picH = if (activity.playerVideoW > 0 && w > 0) minOf(h.toFloat(), w * activity.playerVideoH / (activity.playerVideoW * activity.playerVideoPAR)) else h.toFloat()
            val bar = if (controllerBar.visibility == View.VISIBLE) controllerBar.height else 0
            // The bottom margin is the larger of the gap below the picture and the bar's height,
            // plus 8 dp.
            lp(subtitleText).apply { addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); addRule(RelativeLayout.CENTER_HORIZONTAL); bottomMargin = m + maxOf(((h - picH) / 2).toInt(), bar) }
            // Keeps 16 dp free on each side at density 2.
            if (w > 0) subtitleText.maxWidth = w - 4 * m
            overlay.requestLayout()
        }
    }
}
