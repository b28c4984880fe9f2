package com.selvivex.mollywoodsearchbot

// TMDb API key.
object TmdbConfig {
    /**
     * A const, so this value is inlined into every use.
     */
    const val API_KEY = "YOUR_TMDB_API_KEY"

    /** Base addresses of the search API and of poster images; a run may point them elsewhere. */
    var API_BASE = "https://api.themoviedb.org/3"
    var IMAGE_BASE = "https://image.tmdb.org/t/p/w342"
}
