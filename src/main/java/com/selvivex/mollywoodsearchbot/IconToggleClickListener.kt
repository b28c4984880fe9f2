package com.selvivex.mollywoodsearchbot

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * Forwards clicks to onIconToggleClick, passing the clicked view last; the other values are fixed
 * at construction.
 */
class IconToggleClickListener(private val container: LinearLayout, private val activity: MainActivity, private val firstIcon: ImageView, private val secondIcon: ImageView, private val density: Float) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.onIconToggleClick(container, firstIcon, secondIcon, density, view)
    }
}
