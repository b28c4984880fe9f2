/*
 * Returns activity.streamPartPath, read while holding streamPartLock. The result may be null.
 */
package com.selvivex.mollywoodsearchbot

class StreamPartPathProvider(private val activity: MainActivity) :
    () -> String? {
    override fun invoke(): String? =
        synchronized(activity.streamPartLock) { activity.streamPartPath }
}
