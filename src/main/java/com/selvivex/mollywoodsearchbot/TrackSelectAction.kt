/*
 * Selects one track by rebuilding the player's track selection parameters. The track type is
 * re-enabled, and an override for this group and index replaces any override for that type.
 */
package com.selvivex.mollywoodsearchbot

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

/** Applies a track override; for text tracks, resets the subtitle fallback state. */
class TrackSelectAction(
    private val p: ExoPlayer,
    private val trackType: Int,
    private val group: Tracks.Group,
    private val idx: Int,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        val b = p.trackSelectionParameters.buildUpon()
        b.setTrackTypeDisabled(trackType, false)
        b.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, idx))
        p.trackSelectionParameters = b.build()
        // For text tracks, subtitleFallbackDone is cleared and the selection time is stamped in
        // wall-clock milliseconds.
        if (trackType == C.TRACK_TYPE_TEXT) {
            activity.subtitleFallbackDone = false
            activity.subtitleSelectMs = System.currentTimeMillis()
        }
    }
}
