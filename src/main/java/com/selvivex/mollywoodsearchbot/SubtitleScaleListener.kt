/*
 * Pinch gestures resize the subtitle text. The first scale begin pauses playback and records
 * whether it was playing. Each scale step then multiplies subtitleFontSp and applies it to the
 * TextView.
 */
package com.selvivex.mollywoodsearchbot

import android.view.ScaleGestureDetector
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Pinch to resize subtitles. */
class SubtitleScaleListener(
    private val subAdjusting: Ref.BooleanRef,
    private val activity: MainActivity,
    private val subWasPlaying: Ref.BooleanRef,
    private val subtitleText: TextView,
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
        // Only the first begin, while subAdjusting is false, captures the playing state. A later
        // pinch therefore cannot record the already paused player as not playing.
        if (!subAdjusting.element) {
            subAdjusting.element = true
            val p = activity.playerExo
            subWasPlaying.element = p != null && p.isPlaying
            if (subWasPlaying.element) p?.pause()
        }
        return true
    }

    override fun onScale(d: ScaleGestureDetector): Boolean {
        // The size stays within 10 to 32 sp. For example, 30 times 1.2 gives 36, which is clamped
        // to 32.
        activity.subtitleFontSp = (activity.subtitleFontSp * d.scaleFactor).coerceIn(10f, 32f)
        subtitleText.textSize = activity.subtitleFontSp; return true
    }
}
