/*
 * Formats one byte as two lowercase hex digits; masking with 0xff turns -1 into ff.
 */
package com.selvivex.mollywoodsearchbot

internal object PosterDigestByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = String.format("%02x", value.toInt() and 0xff)
}
