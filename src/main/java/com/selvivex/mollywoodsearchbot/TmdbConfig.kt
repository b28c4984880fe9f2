package com.selvivex.mollywoodsearchbot

// TMDb API key.
object TmdbConfig {
    /**
     * A const, so this value is inlined into every use.
     */
    const val API_KEY = "YOUR_TMDB_API_KEY"
}
