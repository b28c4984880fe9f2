/*
 * Deletes a chosen set of downloads and cache files when invoked as a no-argument function. Each
 * target entry is cancelled in TDLib if it is still downloading or paused, then removed from the
 * activity's download map and persisted state, and its local file is deleted. Any result card
 * showing it is redrawn without it. The listed cache files are then filtered against the TDLib
 * cache directory and the protected paths, and the downloads UI and a toast are updated.
 */
package com.selvivex.mollywoodsearchbot

import android.view.View
import android.widget.Toast
import com.selvivex.mollywoodsearchbot.MainActivity.DlStatus
import com.selvivex.mollywoodsearchbot.MainActivity.DownloadEntry
import java.io.File
import org.drinkless.tdlib.TdApi

internal class ConfirmClearAllAction(
    private val targets: List<DownloadEntry>,
    private val activity: MainActivity,
    private val cacheFiles: List<File>,
    private val countText: String,
) : () -> Unit {
    override fun invoke() {
        for (e in targets) {
            if (e.status == DlStatus.DOWNLOADING || e.status == DlStatus.PAUSED) {
                try { MainActivity.sharedClient.send(TdApi.CancelDownloadFile(e.fileId, false), null) } catch (_: Exception) {}
            }
            activity.downloads.remove(e.fileId); activity.removePersisted(e.fileId)
            try { if (e.localPath.isNotEmpty()) File(e.localPath).delete() } catch (_: Exception) {}
            // The entry is detached from its card before refreshResultCard runs, so the card is
            // redrawn with no download attached.
            activity.resultCardViews.remove(e.fileId)?.let { cv ->
                cv.entry = null; activity.refreshResultCard(cv)
            }
        }
        val protNow = activity.protectedCachePaths()
        var baseNow = ""
        // If the cache directory cannot be resolved, baseNow stays empty and the loop below
        // deletes nothing.
        try { baseNow = activity.tdlibCacheDir().canonicalPath } catch (_: Exception) {}
        // Only files inside the TDLib cache directory that are not protected are deleted
        for (f in cacheFiles) {
            try {
                // td.binlog is kept even when it sits inside the cache directory.
                if (!f.isFile || f.name == "td.binlog") continue
                val canon = f.canonicalPath
                // Appending the separator keeps a sibling path from matching the prefix: with base
                // /a/cache, /a/cache2/x is skipped while /a/cache/x passes.
                if (baseNow.isEmpty() || !canon.startsWith(baseNow + File.separator) || protNow.contains(canon)) continue
                f.delete()
            } catch (_: Exception) {}
        }
        // The lists are rebuilt only while the downloads screen is showing.
        if (activity.downloadsView.visibility == View.VISIBLE) activity.rebuildDownloadsLists()
        activity.refreshGoToDownloads()
        Toast.makeText(activity, "Deleted $countText", Toast.LENGTH_SHORT).show()
    }
}
