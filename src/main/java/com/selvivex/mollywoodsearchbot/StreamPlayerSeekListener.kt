/*
 * Drives the player's seek bar. While the user drags, the time label shows the dragged position
 * against the duration, and playerSeeking stays true for the whole touch. The player seeks only
 * when the touch ends. Both the start and the end of a touch restart the chrome hide timer.
 */
package com.selvivex.mollywoodsearchbot

import android.os.Handler
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class StreamPlayerSeekListener(
    private val timeText: TextView,
    private val activity: MainActivity,
    private val chromeHideHandler: Handler,
    private val chromeHideRunnable: Runnable,
    private val chromeVisible: Ref.BooleanRef,
    private val seekBar: SeekBar,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        sb: SeekBar,
        progress: Int,
        fromUser: Boolean,
    ) {
        // Progress set by code leaves the label untouched, and the duration reads as 0 when no
        // player exists.
        if (fromUser) {
            timeText.text =
                "${MainActivity.fmtTime(progress.toLong())} / ${MainActivity.fmtTime(
                    activity.playerExo?.duration ?: 0L,
                )}"
        }
    }

    override fun onStartTrackingTouch(sb: SeekBar) {
        activity.playerSeeking = true
        MainActivity.pokeChromeTimer(chromeHideHandler, chromeHideRunnable, activity, chromeVisible)
    }

    override fun onStopTrackingTouch(sb: SeekBar) {
        activity.playerSeeking = false
        MainActivity.pokeChromeTimer(chromeHideHandler, chromeHideRunnable, activity, chromeVisible)
        // The bar's progress is used directly as the target position in milliseconds, the same
        // unit that fmtTime is given.
        activity.playerExo?.let { p -> p.seekTo(seekBar.progress.toLong()) }
    }
}
