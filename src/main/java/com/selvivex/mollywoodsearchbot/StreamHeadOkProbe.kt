package com.selvivex.mollywoodsearchbot

/** Head check that always reports not OK. */
object StreamHeadOkProbe :
    () -> Boolean {
    /**
     * Callers therefore always take the not-OK branch of the head check.
     */
    override fun invoke(): Boolean = false
}
