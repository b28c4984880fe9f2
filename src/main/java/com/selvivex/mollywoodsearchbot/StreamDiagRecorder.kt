/*
 * Records each stream read as one diagnostic line under streamDiagLock, then posts it. The EBML
 * verdict is appended only when known.
 */
package com.selvivex.mollywoodsearchbot

class StreamDiagRecorder(private val activity: MainActivity) :
    (Long, Long, Long, Boolean?) -> Unit {
    override fun invoke(offset: Long, length: Long, fileSize: Long, ebml: Boolean?) {
        synchronized(activity.streamDiagLock) {
            activity.streamDiagRead = " read off=$offset len=$length fileLen=$fileSize" +
                (ebml?.let { " EBML=${if (it) "OK" else "BAD"}" } ?: "")
        }
        activity.postStreamDiag()
    }
}
