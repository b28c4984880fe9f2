/*
 * Returns activity.streamPartBase, read while holding streamPartLock. The result may be null.
 */
package com.selvivex.mollywoodsearchbot

class StreamPartBaseProvider(private val activity: MainActivity) :
    () -> Long? {
    override fun invoke(): Long? =
        synchronized(activity.streamPartLock) { activity.streamPartBase }
}
