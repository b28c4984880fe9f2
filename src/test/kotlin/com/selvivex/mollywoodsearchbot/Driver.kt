package com.selvivex.mollywoodsearchbot

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Drives MainActivity as a user would, by the texts on screen, in Robolectric's host. */
object Driver {
    /** A new process: resets the client that the first activity creates, then starts MainActivity. */
    fun start(): MainActivity {
        for (f in listOf("sharedClient", "live")) MainActivity::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the UI thread and lets TDLib's thread work until cond holds or ms pass. */
    fun idleUntil(ms: Long = 10_000, cond: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (cond()) return true
            Thread.sleep(5)
        }
        return cond()
    }

    fun shown(v: View): List<View> = if (!v.isShown) listOf() else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: listOf())
    /** The views shown by the activity and by its dialog, if one is open. */
    fun shown(a: MainActivity) = shown(a.window.decorView) + (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { shown(it) } ?: listOf())
    fun texts(a: MainActivity) = shown(a).mapNotNull { (it as? TextView)?.text?.toString() }.filter { it.isNotBlank() }
    fun has(a: MainActivity, label: String) = shown(a).any { (it as? TextView)?.text?.toString() == label || it.contentDescription == label }
    fun type(a: MainActivity, s: String) = shown(a).filterIsInstance<EditText>().last().setText(s)
    fun click(a: MainActivity, label: String, n: Int = 0) {
        idleUntil { has(a, label) }
        shown(a).filter { (it as? TextView)?.text?.toString() == label || it.contentDescription == label }[n].performClick()
    }

    /** Lays home out h px high, as the window does when the keyboard opens or closes. */
    fun layHome(a: MainActivity, h: Int) = a.homeView.run {
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        layout(0, 0, width, h); viewTreeObserver.dispatchOnGlobalLayout()
    }

    fun signIn(): MainActivity = start().also { a ->
        type(a, "5551234"); click(a, "Send code")
        idleUntil { has(a, "Sign in") }
        type(a, "12345"); click(a, "Sign in")
        idleUntil { a.homeView.isShown }
    }
}
