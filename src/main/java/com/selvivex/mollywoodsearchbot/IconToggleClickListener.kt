/*
 * Forwards each click, with the clicked view, to MainActivity.onIconToggleClick together with the
 * list container, both icons and the density captured at construction.
 */
package com.selvivex.mollywoodsearchbot

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

class IconToggleClickListener(private val lists: LinearLayout, private val activity: MainActivity, private val going: ImageView, private val done: ImageView, private val density: Float) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.onIconToggleClick(lists, going, done, density, view)
    }
}
