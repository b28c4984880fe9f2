package com.selvivex.mollywoodsearchbot

class StreamDiagRecorder(private val activity: MainActivity) :
    (Long, Long, Long, Boolean?) -> Unit {
    override fun invoke(off: Long, ln: Long, fl: Long, ebml: Boolean?) {
        // Only the write holds streamDiagLock; a null ebml leaves out the EBML part.
        synchronized(activity.streamDiagLock) {
            activity.streamDiagRead = " read off=$off len=$ln fileLen=$fl" +
                (ebml?.let { " EBML=${if (it) "OK" else "BAD"}" } ?: "")
        }
        activity.postStreamDiag()
    }
}
