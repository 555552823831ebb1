/*
 * Lets the user choose sex and account spinner positions, a radius slider value and a place,
 * starting from the launch intent's extras, and returns the edited values to the caller as a
 * result intent when apply is tapped. The chosen place lives in the lat, longitude and address
 * fields. They are loaded from saved state or launch extras in onCreate, replaced by the place
 * picker result in onActivityResult, cleared by the location field's end icon, and written out in
 * onSaveInstanceState. The same EXTRA keys name values in the launch intent, the saved state
 * bundle and the result intent.
 */
package com.brarator.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.brarator.R
import com.brarator.misc.openPlacePicker

/**
 * The sort screen.
 */
class SortActivity :
        AppCompatActivity(R.layout.activity_sort),
        View.OnClickListener,
        Toolbar.OnMenuItemClickListener
{
    companion object
    {
        const val EXTRA_SEX     = "com.brarator.activity.SortActivity.EXTRA_SEX"
        const val EXTRA_ACCOUNT = "com.brarator.activity.SortActivity.EXTRA_ACCOUNT"
        const val EXTRA_RADIUS  = "com.brarator.activity.SortActivity.EXTRA_RADIUS"
        const val EXTRA_LAT     = "com.brarator.activity.SortActivity.EXTRA_LAT"
        const val EXTRA_LONG    = "com.brarator.activity.SortActivity.EXTRA_LONG"
        const val EXTRA_ADDRESS = "com.brarator.activity.SortActivity.EXTRA_ADDRESS"

        // Request code passed to openPlacePicker and matched again in onActivityResult.
        const val REQUEST_PLACE = 0
    }

    // Stays 0.0 while no place is set; a picked place without coordinates also stores 0.0 here.
    private var lat: Double = 0.0
    private var longitude: Double = 0.0
    // Null means no place is chosen; onCreate only wires the clear icon and fills the field when
    // this is non-null.
    private var address: String? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Initialize the header.
        findViewById<MaterialToolbar>(R.id.layout_app_bar_tb_header).title = getString(R.string.title_sort)
        findViewById<MaterialToolbar>(R.id.layout_app_bar_tb_header).setNavigationIcon(R.drawable.ic_window_close)
        findViewById<MaterialToolbar>(R.id.layout_app_bar_tb_header).setNavigationOnClickListener { finish() }
        findViewById<MaterialToolbar>(R.id.layout_app_bar_tb_header).inflateMenu(R.menu.menu_sort)
        findViewById<MaterialToolbar>(R.id.layout_app_bar_tb_header).setOnMenuItemClickListener(this)

        // Handling click listener on the location field.
        findViewById<TextInputEditText>(R.id.activity_sort_et_location).setOnClickListener(this)

        // Getting the sort parameters.
        val sex = intent?.getIntExtra(EXTRA_SEX, 0) ?: 0
        // Spinner and slider values come only from the launch intent; a missing extra gives 0,
        // which selects the first spinner item.
        val account = intent?.getIntExtra(EXTRA_ACCOUNT, 0) ?: 0
        val radius = intent?.getDoubleExtra(EXTRA_RADIUS, 0.0) ?: 0.0
        // A recreated screen keeps the place picked or cleared before it, not the launch extras.
        val location = savedInstanceState ?: intent?.extras
        lat = location?.getDouble(EXTRA_LAT, 0.0) ?: 0.0
        longitude = location?.getDouble(EXTRA_LONG, 0.0) ?: 0.0
        address = location?.getString(EXTRA_ADDRESS)

        findViewById<AppCompatSpinner>(R.id.activity_sort_sp_sex).setSelection(sex)
        findViewById<AppCompatSpinner>(R.id.activity_sort_sp_account).setSelection(account)
        // The double is narrowed to Float, and the value has to fit the slider's range set in the
        // layout.
        findViewById<Slider>(R.id.activity_sort_slider_radius).value = radius.toFloat()

        // Updating the location field.
        if (address != null)
        {
            // Registering this activity on the end icon routes its taps to the else branch of
            // onClick, which clears the place.
            findViewById<TextInputLayout>(R.id.activity_sort_til_location).setEndIconOnClickListener(this)
            findViewById<TextInputEditText>(R.id.activity_sort_et_location).setText(address)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled picker or another request code leaves the previous place untouched.
        if (requestCode == REQUEST_PLACE && resultCode == Activity.RESULT_OK)
        {
            // Getting the place and updating the location field.
            val place = Autocomplete.getPlaceFromIntent(data!!)
            findViewById<TextInputEditText>(R.id.activity_sort_et_location).setText(place.address)
            findViewById<TextInputLayout>(R.id.activity_sort_til_location).setEndIconOnClickListener(this)

            // If the place has no coordinates, both are stored as 0.0 while the address is still
            // kept.
            lat = place.latLng?.latitude ?: 0.0
            longitude = place.latLng?.longitude ?: 0.0
            address = place.address
        }
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        outState.putDouble(EXTRA_LAT, lat)
        outState.putDouble(EXTRA_LONG, longitude)
        outState.putString(EXTRA_ADDRESS, address)
    }

    override fun onClick(view: View?)
    {
        // Only the location field and the end icon have this activity as click listener, so any
        // other view here is the end icon.
        if (view?.id == findViewById<TextInputEditText>(R.id.activity_sort_et_location).id)
            openPlacePicker(this, REQUEST_PLACE)
        else

        {
            findViewById<TextInputEditText>(R.id.activity_sort_et_location).text = null
            // Clearing the place also resets the radius to 0.
            findViewById<Slider>(R.id.activity_sort_slider_radius).value = 0f
            lat = 0.0
            longitude = 0.0
            address = null

        }
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean
    {
        // Returning false for other items leaves them to other handlers.
        return if (item?.itemId == R.id.menu_item_apply)
        {
            val sex = findViewById<AppCompatSpinner>(R.id.activity_sort_sp_sex).selectedItemPosition
            val account = findViewById<AppCompatSpinner>(R.id.activity_sort_sp_account).selectedItemPosition
            val radius = findViewById<Slider>(R.id.activity_sort_slider_radius).value.toDouble()

            val intent = Intent()
            intent.putExtra(EXTRA_SEX, sex)
            intent.putExtra(EXTRA_ACCOUNT, account)
            intent.putExtra(EXTRA_RADIUS, radius)
            intent.putExtra(EXTRA_LAT, lat)
            intent.putExtra(EXTRA_LONG, longitude)
            // Address is null and the coordinates are 0.0 when no place is set, and the caller
            // receives them that way.
            intent.putExtra(EXTRA_ADDRESS, address)
            setResult(Activity.RESULT_OK, intent)

            // setResult must come before finish so that the caller receives this intent.
            finish()

            true
        }
        else
            false
    }
}
