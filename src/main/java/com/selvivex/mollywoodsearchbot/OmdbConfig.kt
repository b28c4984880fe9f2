package com.selvivex.mollywoodsearchbot

/**
 * A const val is inlined as a compile-time constant at each use.
 */
object OmdbConfig {
    /** OMDb API key. */
    const val API_KEY = "YOUR_OMDB_API_KEY"
}
