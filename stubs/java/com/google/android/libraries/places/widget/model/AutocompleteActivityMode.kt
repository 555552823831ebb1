// Stand-in for the Google Places SDK's picker display mode, which is not served here; the stand-in
// picker (AutocompleteActivity) always shows as a plain full screen.
package com.google.android.libraries.places.widget.model

enum class AutocompleteActivityMode { FULLSCREEN }
