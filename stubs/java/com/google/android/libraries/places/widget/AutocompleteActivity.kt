// Stand-in for the Google Places SDK's autocomplete screen, which is not served here: a plain screen
// built in code (no XML resources) with fields for name, address, latitude and longitude and an OK
// button. OK finishes with RESULT_OK and the typed place in the result extras; the id is a name-based
// UUID of the typed name and address. Latitude and longitude are left out of the result unless both
// parse as numbers. Back finishes with RESULT_CANCELED. Views carry tags (TAG_*) so tests can find them.
package com.google.android.libraries.places.widget

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.google.android.libraries.places.api.model.Place
import java.util.UUID

class AutocompleteActivity : Activity() {

    companion object {
        const val EXTRA_ID = "place_id"
        const val EXTRA_NAME = "place_name"
        const val EXTRA_ADDRESS = "place_address"
        const val EXTRA_LATITUDE = "place_latitude"
        const val EXTRA_LONGITUDE = "place_longitude"

        const val TAG_NAME = "name"
        const val TAG_ADDRESS = "address"
        const val TAG_LATITUDE = "latitude"
        const val TAG_LONGITUDE = "longitude"
        const val TAG_OK = "ok"

        /** The result intent for a place, as Autocomplete.getPlaceFromIntent reads it. */
        @JvmStatic
        fun resultIntent(place: Place): Intent {
            val intent = Intent()
            intent.putExtra(EXTRA_ID, place.id)
            intent.putExtra(EXTRA_NAME, place.name)
            intent.putExtra(EXTRA_ADDRESS, place.address)
            place.latLng?.let {
                intent.putExtra(EXTRA_LATITUDE, it.latitude)
                intent.putExtra(EXTRA_LONGITUDE, it.longitude)
            }
            return intent
        }
    }

    private lateinit var nameField: EditText
    private lateinit var addressField: EditText
    private lateinit var latitudeField: EditText
    private lateinit var longitudeField: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val number = InputType.TYPE_CLASS_NUMBER or
            InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        nameField = field(layout, TAG_NAME, "Name", InputType.TYPE_CLASS_TEXT)
        addressField = field(layout, TAG_ADDRESS, "Address", InputType.TYPE_CLASS_TEXT)
        latitudeField = field(layout, TAG_LATITUDE, "Latitude", number)
        longitudeField = field(layout, TAG_LONGITUDE, "Longitude", number)
        val ok = Button(this)
        ok.tag = TAG_OK
        ok.text = "OK"
        ok.setOnClickListener { onOk() }
        layout.addView(ok)
        setContentView(layout)
    }

    private fun field(layout: LinearLayout, tag: String, hint: String, type: Int): EditText {
        val editText = EditText(this)
        editText.tag = tag
        editText.hint = hint
        editText.inputType = type
        layout.addView(editText)
        return editText
    }

    private fun onOk() {
        val name = nameField.text.toString().trim()
        val address = addressField.text.toString().trim()
        val latitude = latitudeField.text.toString().trim().toDoubleOrNull()
        val longitude = longitudeField.text.toString().trim().toDoubleOrNull()
        val latLng = if (latitude != null && longitude != null)
            com.google.android.gms.maps.model.LatLng(latitude, longitude) else null
        val id = UUID.nameUUIDFromBytes("$name\n$address".toByteArray(Charsets.UTF_8)).toString()
        setResult(RESULT_OK, resultIntent(Place(id, name, address, latLng)))
        finish()
    }
}
