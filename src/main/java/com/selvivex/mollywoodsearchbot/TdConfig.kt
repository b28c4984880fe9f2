package com.selvivex.mollywoodsearchbot

// TDLib API credentials.
object TdConfig {
    /**
     * TDLib takes the id and hash together when it authorises the app.
     */
    const val API_ID = 0
    const val API_HASH = "YOUR_API_HASH"
}
