package com.selvivex.mollywoodsearchbot

/**
 * A const val is inlined as a compile-time constant at each use.
 */
object OmdbConfig {
    /** OMDb API key. */
    const val API_KEY = "YOUR_OMDB_API_KEY"

    /** Base address of the API; a run may point it elsewhere. */
    var API_BASE = "https://www.omdbapi.com"
}
