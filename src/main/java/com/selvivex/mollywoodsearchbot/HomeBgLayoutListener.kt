/*
 * Watches the home view's height on each layout pass to learn its full height and the keyboard
 * height. The keyboard height is saved in shared preferences, and applyHomeBgPin is called when
 * the background is not yet pinned.
 */
package com.selvivex.mollywoodsearchbot

import android.content.Context
import android.view.ViewTreeObserver

class HomeBgLayoutListener(
    private val activity: MainActivity,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        try {
            val view = activity.homeView
            val h = view.height
            if (h <= 0) return
            // The tallest height seen is taken as the full height, and growth re-pins only once a
            // keyboard height has been saved.
            if (h > activity.homeBgFullH) {
                activity.homeBgFullH = h
                if (activity.homeBgSavedK > 0 && !activity.homeBgPinned) {
                    activity.applyHomeBgPin()
                }
            } else if (activity.homeBgFullH - h > 100) {
                // A large drop in height is taken as the keyboard height and remembered
                val k = activity.homeBgFullH - h
                // The 20 pixel tolerance avoids rewriting the preference on jitter; for example, a
                // full height of 2000 and a current height of 1180 give k = 820.
                if (Math.abs(k - activity.homeBgSavedK) > 20) {
                    activity.homeBgSavedK = k
                    activity.getSharedPreferences("msb_state", Context.MODE_PRIVATE)
                        .edit().putInt("home_bg_kb_h", k).apply()
                }
                if (!activity.homeBgPinned) {
                    activity.applyHomeBgPin()
                }
            }
        } catch (_: Exception) {}
    }
}
