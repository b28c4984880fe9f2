/*
 * Wraps one call to MainActivity.updateButtonRow as a Runnable, capturing every argument when it
 * is built so the row update can be scheduled and run later.
 */
package com.selvivex.mollywoodsearchbot

import android.widget.Button
import android.widget.LinearLayout

class ButtonRowUpdateTask(private val activity: MainActivity, private val state: String, private val amount: String, private val action: String, private val row: LinearLayout, private val density: Float, private val permille: Int, private val color: Int, private val button: Button) : Runnable {
    override fun run() {
        activity.updateButtonRow(state, amount, action, row, density, permille, color, button)
    }
}
