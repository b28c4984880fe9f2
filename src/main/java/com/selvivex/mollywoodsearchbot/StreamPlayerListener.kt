/*
 * Reacts to Media3 player events for the streaming player screen. It renders subtitle cues into a
 * TextView, shows a loading spinner while buffering, and keeps the player chrome visible while
 * paused. It also records the video size and pixel aspect ratio on the activity for scaling, and
 * handles playback errors. A decoder-related error while a text track is selected triggers one
 * retry with text tracks disabled, guarded by activity.subtitleFallbackDone. Any other error shows
 * a toast with the error code name and up to four cause messages.
 */
package com.selvivex.mollywoodsearchbot

import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import kotlin.jvm.internal.Ref

class StreamPlayerListener(
    private val subtitleText: TextView,
    private val loadingCircle: ProgressBar,
    private val chromeHideHandler: Handler,
    private val chromeHideRunnable: Runnable,
    private val activity: MainActivity,
    private val chromeVisible: Ref.BooleanRef,
    private val title: TextView,
    private val closeBtn: Button,
    private val topGradient: View,
    private val controllerBar: LinearLayout,
    private val overlay: RelativeLayout,
    private val density: Float,
) : Player.Listener {
    override fun onCues(cues: List<Cue>) {
        // Cues with no text or only blank text are dropped and the rest are joined one per line;
        // if none remain, the subtitle view is hidden.
        val lines = cues.mapNotNull { it.text?.toString() }.filter { it.isNotBlank() }.joinToString("\n")
        subtitleText.text = lines
        subtitleText.visibility = if (lines.isEmpty()) View.GONE else View.VISIBLE
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onCues(cueGroup: CueGroup) {
        // Routes the cue group to the list overload so both callbacks render subtitles the same
        // way.
        onCues(cueGroup.cues)
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Other states, such as idle or ended, leave the spinner as it is.
        when (state) {
            Player.STATE_BUFFERING ->
                loadingCircle.visibility =
                    View.VISIBLE
            Player.STATE_READY -> loadingCircle.visibility = View.GONE
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Pausing forces the chrome visible before restarting the hide timer, while playing only
        // restarts the timer.
        if (isPlaying) {
            MainActivity.pokeChromeTimer(chromeHideHandler, chromeHideRunnable, activity, chromeVisible)
        } else {
            MainActivity.setChromeVisible(chromeVisible, title, closeBtn, topGradient, controllerBar, overlay, activity, density, subtitleText, true)
            MainActivity.pokeChromeTimer(chromeHideHandler, chromeHideRunnable, activity, chromeVisible)
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        val vw = videoSize.width
        val vh = videoSize.height
        // Zero or negative sizes are ignored, so the last valid dimensions stay in use.
        if (vw <= 0 || vh <= 0) return
        activity.playerVideoW = vw
        activity.playerVideoH = vh
        val par = videoSize.pixelWidthHeightRatio
        // A zero, infinite or NaN pixel aspect ratio keeps the previous value.
        if (par > 0f && !par.isInfinite() && !par.isNaN()) activity.playerVideoPAR = par
        activity.applyPlayerScale()
        // Scaling is applied again on the overlay's next pass, but only if the overlay still
        // exists then, since the player may have been closed in between.
        activity.playerOverlay?.post {
            if (activity.playerOverlay != null) activity.applyPlayerScale()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        loadingCircle.visibility = View.GONE
        val p = activity.playerExo
        // A selected text track may have broken playback: retry once with subtitles disabled
        if (p != null && !activity.subtitleFallbackDone && (
                error.errorCode == PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK ||
                    error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                    error.errorCode == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED
            )
        ) {
            // A subtitle choice counts only within 120000 ms of being made; for example, one made
            // 90 seconds ago qualifies, while one made 150 seconds ago does not, and the generic
            // error toast is shown instead.
            val withinWindow = System.currentTimeMillis() - activity.subtitleSelectMs < 120000L
            var usingSubs = false
            if (withinWindow) {
                try {
                    for (g in p.currentTracks.groups) {
                        if (g.type ==
                            C.TRACK_TYPE_TEXT
                        ) {
                            // The break leaves only the inner loop, so the check after it ends the
                            // scan over groups.
                            for (i in 0 until g.length) if (g.isTrackSelected(i)) {
                                usingSubs = true
                                break
                            }
                        }
                        if (usingSubs) break
                    }
                } catch (_: Exception) {}
            }
            if (usingSubs) {
                // The flag is set before retrying, so a second error of the same kind falls
                // through to the generic toast.
                activity.subtitleFallbackDone = true
                try {
                    // The position is read before prepare so playback resumes where it failed; a
                    // position of zero skips the seek.
                    val pos = p.currentPosition
                    p.trackSelectionParameters =
                        p.trackSelectionParameters.buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                            .build()
                    subtitleText.visibility = View.GONE
                    p.prepare()
                    if (pos > 0) p.seekTo(pos)
                    p.playWhenReady = true
                } catch (_: Exception) {}
                Toast.makeText(
                    activity,
                    "Subtitles not available for this file",
                    Toast.LENGTH_LONG,
                ).show()
                return
            }
        }
        // Builds text such as the code name followed by " | message" for at most four causes,
        // skipping blank messages and the literal "Source error".
        val chain =
            buildString {
                append(PlaybackException.getErrorCodeName(error.errorCode))
                var c = error.cause
                var n = 0
                while (c != null && n < 4) {
                    val m = c.message
                    if (!m.isNullOrBlank() && m != "Source error") append(" | ").append(m)
                    c = c.cause
                    n++
                }
            }
        Toast.makeText(
            activity,
            "Playback failed. Try Download instead. (${chain.take(200)})",
            Toast.LENGTH_LONG,
        ).show()
    }
}
