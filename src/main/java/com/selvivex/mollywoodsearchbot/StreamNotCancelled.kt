package com.selvivex.mollywoodsearchbot

/** Cancellation check that never reports cancelled. */
object StreamNotCancelled :
    () -> Boolean {
    /**
     * A read given this check runs until it finishes or fails.
     */
    override fun invoke(): Boolean = false
}
