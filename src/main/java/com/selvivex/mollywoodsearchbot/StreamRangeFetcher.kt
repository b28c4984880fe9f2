/*
 * Adapts fetchStreamRange to a function value bound to one DownloadEntry. Callers pass only the
 * offset, the limit and a cancellation check.
 */
package com.selvivex.mollywoodsearchbot

class StreamRangeFetcher(
    private val activity: MainActivity,
    private val entry: MainActivity.DownloadEntry,
) : (Long, Long, () -> Boolean) -> Boolean {
    override fun invoke(offset: Long, limit: Long, isCancelled: () -> Boolean): Boolean =
        activity.fetchStreamRange(entry, offset, limit, isCancelled)
}
