/*
 * Packages a call to MainActivity.layoutPlayerChrome as a no-argument function that holds the
 * overlay, density, activity, close button, title, controller bar and subtitle view, so whoever
 * holds it can repeat the same layout pass.
 */
package com.selvivex.mollywoodsearchbot

import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

internal class PlayerChromeLayoutAction(
    private val overlay: RelativeLayout,
    private val density: Float,
    private val activity: MainActivity,
    private val closeBtn: Button,
    private val title: TextView,
    private val controllerBar: LinearLayout,
    private val subtitleText: TextView,
) : () -> Unit {
    override fun invoke() {
        MainActivity.layoutPlayerChrome(
            overlay,
            density,
            activity,
            closeBtn,
            title,
            controllerBar,
            subtitleText,
        )
    }
}
