package com.selvivex.mollywoodsearchbot

import android.widget.Button
import android.widget.LinearLayout

/**
 * Holds all arguments so a call to updateButtonRow can be deferred as a Runnable; the values are
 * fixed at construction.
 */
class ButtonRowUpdateTask(private val activity: MainActivity, private val firstText: String, private val secondText: String, private val thirdText: String, private val container: LinearLayout, private val density: Float, private val firstValue: Int, private val secondValue: Int, private val button: Button) : Runnable {
    override fun run(): Unit {
        activity.updateButtonRow(firstText, secondText, thirdText, container, density, firstValue, secondValue, button)
    }
}
