package com.selvivex.mollywoodsearchbot

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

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
    fun texts(a: MainActivity) = shown(a.window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }.filter { it.isNotBlank() }
    fun has(a: MainActivity, label: String) = shown(a.window.decorView).any { (it as? TextView)?.text?.toString() == label || it.contentDescription == label }
    fun type(a: MainActivity, s: String) = shown(a.window.decorView).filterIsInstance<EditText>().last().setText(s)
    fun click(a: MainActivity, label: String, n: Int = 0) {
        idleUntil { has(a, label) }
        shown(a.window.decorView).filter { (it as? TextView)?.text?.toString() == label || it.contentDescription == label }[n].performClick()
    }

    fun signIn(): MainActivity = start().also { a ->
        type(a, "5551234"); click(a, "Send code")
        idleUntil { has(a, "Sign in") }
        type(a, "12345"); click(a, "Sign in")
        idleUntil { a.homeView.isShown }
    }
}
