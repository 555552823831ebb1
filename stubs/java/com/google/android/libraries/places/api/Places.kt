// Stand-in for the Google Places SDK entry point, which is not served here: it only remembers that it
// was initialized (and with which key); no request ever goes to Google.
package com.google.android.libraries.places.api

import android.content.Context

object Places {

    var apiKey: String? = null
        private set

    @JvmStatic
    fun initialize(context: Context, apiKey: String) {
        this.apiKey = apiKey
    }

    @JvmStatic
    fun isInitialized(): Boolean = apiKey != null
}
