// Stand-in for the Google Places SDK's Autocomplete helper, which is not served here: the intent it
// builds opens the stand-in picker AutocompleteActivity, and getPlaceFromIntent reads the Place back
// from that picker's result extras (see AutocompleteActivity.resultIntent).
package com.google.android.libraries.places.widget

import android.content.Context
import android.content.Intent
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

object Autocomplete {

    /** Reads the Place that AutocompleteActivity put into its result intent. */
    @JvmStatic
    fun getPlaceFromIntent(intent: Intent): Place {
        val latLng =
            if (intent.hasExtra(AutocompleteActivity.EXTRA_LATITUDE) &&
                intent.hasExtra(AutocompleteActivity.EXTRA_LONGITUDE)
            ) LatLng(
                intent.getDoubleExtra(AutocompleteActivity.EXTRA_LATITUDE, 0.0),
                intent.getDoubleExtra(AutocompleteActivity.EXTRA_LONGITUDE, 0.0)
            ) else null
        return Place(
            intent.getStringExtra(AutocompleteActivity.EXTRA_ID),
            intent.getStringExtra(AutocompleteActivity.EXTRA_NAME),
            intent.getStringExtra(AutocompleteActivity.EXTRA_ADDRESS),
            latLng
        )
    }

    /** Builds the intent that opens the picker; the mode and fields do not change what it shows. */
    class IntentBuilder(
        private val mode: AutocompleteActivityMode,
        private val fields: List<Place.Field>
    ) {
        fun build(context: Context): Intent = Intent(context, AutocompleteActivity::class.java)
    }
}
