// Stand-in for the Google Places SDK's Place model, which is not served here: a plain holder of the
// id, name, address and coordinates that the stand-in picker (AutocompleteActivity) returns.
package com.google.android.libraries.places.api.model

import com.google.android.gms.maps.model.LatLng

class Place(
    val id: String?,
    val name: String?,
    val address: String?,
    val latLng: LatLng?
) {
    /** The fields a caller can ask the picker for. */
    enum class Field { NAME, LAT_LNG, ADDRESS }
}
