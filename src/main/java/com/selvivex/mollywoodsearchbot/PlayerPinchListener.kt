/*
 * Turns pinch gestures on the player surface into zoom state on MainActivity. Each scale step
 * multiplies playerZoom, records the pinch focus as a fraction of the surface size, and calls
 * applyPlayerScale. Shared flags mark a pinch as running and cancel any swipe.
 */
package com.selvivex.mollywoodsearchbot

import android.view.ScaleGestureDetector
import android.view.TextureView
import kotlin.jvm.internal.Ref

/** Live pinch-zoom for the player. */
class PlayerPinchListener(
    private val gPinching: Ref.BooleanRef,
    private val gSwiping: Ref.BooleanRef,
    private val surface: TextureView,
    private val activity: MainActivity,
    private val gReanchor: Ref.BooleanRef,
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
        gPinching.element = true
        gSwiping.element = false
        // Width and height fall back to 1 so that a surface with no size yet does not divide by
        // zero.
        val vw = if (surface.width > 0) surface.width else 1
        val vh = if (surface.height > 0) surface.height else 1
        activity.playerFocalFx = (d.focusX / vw).coerceIn(0f, 1f)
        activity.playerFocalFy = (d.focusY / vh).coerceIn(0f, 1f)
        return true
    }

    override fun onScale(d: ScaleGestureDetector): Boolean {
        // Zoom stays within 1x to 4x. For example, 3.5 times a factor of 1.5 gives 5.25, which is
        // clamped to 4.
        activity.playerZoom = (activity.playerZoom * d.scaleFactor).coerceIn(1f, 4f)
        val vw = if (surface.width > 0) surface.width else 1
        val vh = if (surface.height > 0) surface.height else 1
        activity.playerFocalFx = (d.focusX / vw).coerceIn(0f, 1f)
        activity.playerFocalFy = (d.focusY / vh).coerceIn(0f, 1f)
        // Back at 1x, the pan and the focal point return to the centre.
        if (activity.playerZoom <= 1f) {
            activity.playerPanX = 0f; activity.playerPanY = 0f
            activity.playerFocalFx = 0.5f; activity.playerFocalFy = 0.5f
        }
        activity.applyPlayerScale(); return true
    }

    override fun onScaleEnd(d: ScaleGestureDetector) {
        // Ends the pinch and raises gReanchor.
        gPinching.element = false; gReanchor.element = true
    }
}
