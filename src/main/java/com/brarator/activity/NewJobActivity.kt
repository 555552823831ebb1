/*
 * Runs a form for a new job offer, with title and content fields, 31 interest chips and a toolbar
 * holding a close icon and a publish menu item. Typing in a field or toggling any chip clears that
 * input's error. Each chip is mapped to a fixed index into Interest.values(), and that constant's
 * name is added to or removed from the interests list. Publish checks title, content and interests
 * in that order and shows only the first failing error. When all three pass, it disables the
 * publish item and changes its label.
 */
package com.brarator.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.brarator.R
import com.brarator.misc.Interest
import kotlinx.android.synthetic.main.activity_new_job.*

class NewJobActivity : AppCompatActivity(R.layout.activity_new_job), CompoundButton.OnCheckedChangeListener {

    // Holds the publish item and is set only in the menu click handler, just before
    // onPublishClicked runs. Until the first publish click it stays null, so enableMenuItem does
    // nothing before then.
    private var menuItem : MenuItem? = null
    // Holds the names of the checked Interest constants in the order they were checked. It is kept
    // null rather than empty when nothing is selected, because onPublishClicked tests for null,
    // not for an empty list, to decide that keys are missing.
    private var interests : MutableList<String>? = null

    //////////////////////////////////////////////////////////////////////////////////////////////////
    @SuppressLint("NonConstantResourceId")
    override fun onCreate(savedInstanceState: Bundle?)
    {
        // Must come first, because the layout given to the AppCompatActivity constructor is set
        // during this call, and the synthetic view accessors below need those views to exist.
        super.onCreate(savedInstanceState)

        // --- Setup header
        layout_app_bar_tb_header.setTitle(R.string.title_new_job)
        layout_app_bar_tb_header.setNavigationIcon(R.drawable.ic_window_close)
        layout_app_bar_tb_header.setNavigationOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view : View?) {
                    // Closes the screen and drops whatever was typed or checked, with no
                    // confirmation.
                    finish()
                }
            }
        )

        // --- Setup menu
        layout_app_bar_tb_header.inflateMenu(R.menu.menu_new_offer)
        layout_app_bar_tb_header.setOnMenuItemClickListener(
            object : Toolbar.OnMenuItemClickListener {
                override fun onMenuItemClick(item : MenuItem) : Boolean
                {
                    // Only the publish item is handled. Returning true consumes the click, and
                    // returning false for any other id leaves it unhandled.
                    when (item.itemId)
                    {
                        R.id.menu_item_publish -> {
                            // Stored before onPublishClicked so that enableMenuItem can reach the
                            // item on a successful publish.
                            menuItem = item
                            onPublishClicked()
                            return true
                        }
                    }

                    return false
                }
            }
        )

        // --- Prepare form
        activity_new_offer_et_title.addTextChangedListener(
            object : TextWatcher {
                // Runs after each edit and hides the "title required" error set by
                // onPublishClicked. Setting a non-null error text on TextInputLayout turns error
                // display back on, so a later failed publish still shows it.
                override fun afterTextChanged(s : Editable?)
                {
                    // Clear any error
                    val view = findViewById<TextInputLayout>(R.id.activity_new_offer_til_title)
                    if (view.isErrorEnabled) {
                        findViewById<TextInputLayout>(R.id.activity_new_offer_til_title).isErrorEnabled = false
                    }
                }

                // Required by TextWatcher. Only afterTextChanged does any work.
                override fun beforeTextChanged(
                        s : CharSequence?,
                        start : Int,
                        count : Int,
                        after : Int)
                {
                    // Do nothing!
                }

                override fun onTextChanged(
                        s : CharSequence?,
                        start : Int,
                        before : Int,
                        count : Int)
                {
                    // Do nothing!
                }
            }
        )

        // Same error clearing as the title field, applied to the content layout.
        activity_new_offer_et_content.addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(s : Editable?)
                    {
                        // Clear any error
                        val view = findViewById<TextInputLayout>(R.id.activity_new_offer_til_content)
                        if (view.isErrorEnabled) {
                            findViewById<TextInputLayout>(R.id.activity_new_offer_til_content).isErrorEnabled = false
                        }
                    }

                    override fun beforeTextChanged(s : CharSequence?,
                                                   start : Int,
                                                   count : Int,
                                                   after : Int)
                    {
                        // Do nothing!
                    }

                    override fun onTextChanged(s : CharSequence?,
                                               start : Int,
                                               before : Int,
                                               count : Int)
                    {
                        // Do nothing!
                    }
                }
        )

        // --- Prepare keys
        activity_new_offer_chip_beauty.setOnCheckedChangeListener(this)
        // Every chip shares this activity as its listener. The order of these calls doesn't
        // matter, because onCheckedChanged picks each chip's index from its id.
        activity_new_offer_chip_boudoir.setOnCheckedChangeListener(this)
        activity_new_offer_chip_body.setOnCheckedChangeListener(this)
        activity_new_offer_chip_commercial.setOnCheckedChangeListener(this)
        activity_new_offer_chip_cosplay.setOnCheckedChangeListener(this)
        activity_new_offer_chip_dance.setOnCheckedChangeListener(this)
        activity_new_offer_chip_details.setOnCheckedChangeListener(this)
        activity_new_offer_chip_drawings.setOnCheckedChangeListener(this)
        activity_new_offer_chip_duo.setOnCheckedChangeListener(this)
        activity_new_offer_chip_erotic.setOnCheckedChangeListener(this)
        activity_new_offer_chip_fashion.setOnCheckedChangeListener(this)
        activity_new_offer_chip_fitness.setOnCheckedChangeListener(this)
        activity_new_offer_chip_glamour.setOnCheckedChangeListener(this)
        activity_new_offer_chip_indoor.setOnCheckedChangeListener(this)
        activity_new_offer_chip_lifestyle.setOnCheckedChangeListener(this)
        activity_new_offer_chip_lingerie.setOnCheckedChangeListener(this)
        activity_new_offer_chip_magazine.setOnCheckedChangeListener(this)
        activity_new_offer_chip_modeling.setOnCheckedChangeListener(this)
        activity_new_offer_chip_nude.setOnCheckedChangeListener(this)
        activity_new_offer_chip_outdoor.setOnCheckedChangeListener(this)
        activity_new_offer_chip_paint.setOnCheckedChangeListener(this)
        activity_new_offer_chip_pin_up.setOnCheckedChangeListener(this)
        activity_new_offer_chip_polaroid.setOnCheckedChangeListener(this)
        activity_new_offer_chip_portrait.setOnCheckedChangeListener(this)
        activity_new_offer_chip_portfolio.setOnCheckedChangeListener(this)
        activity_new_offer_chip_runway.setOnCheckedChangeListener(this)
        activity_new_offer_chip_studio.setOnCheckedChangeListener(this)
        activity_new_offer_chip_swimwear.setOnCheckedChangeListener(this)
        activity_new_offer_chip_topless.setOnCheckedChangeListener(this)
        activity_new_offer_chip_underwear.setOnCheckedChangeListener(this)
        activity_new_offer_chip_video_clip.setOnCheckedChangeListener(this)
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    @SuppressLint("NonConstantResourceId")
    override fun onCheckedChanged(
            button : CompoundButton?,
            checked : Boolean
    )
    {
        // Clear any errors
        val view = findViewById<TextInputLayout>(R.id.activity_new_offer_til_keys)
        // The keys error is hidden on any toggle, including unchecking, even if that leaves no
        // chip selected.
        if (view.isErrorEnabled)
        {
            findViewById<TextInputLayout>(R.id.activity_new_offer_til_keys).isErrorEnabled = false
        }

        // A null button gives a null id, which matches no branch, so nothing is recorded.
        val buttonId = button?.id
        when {
            // The index is the chip's position in Interest declaration order. For example, the
            // boudoir chip passes 1, so handleInterestChipClick stores the name of
            // Interest.values()[1]. Reordering the enum constants or these branches changes which
            // name a chip stores.
            buttonId == activity_new_offer_chip_beauty.id -> {
                handleInterestChipClick(0, button.isChecked)
            }

            buttonId == activity_new_offer_chip_boudoir.id -> {
                handleInterestChipClick(1, button.isChecked)
            }

            buttonId == activity_new_offer_chip_body.id -> {
                handleInterestChipClick(2, button.isChecked)
            }

            buttonId == activity_new_offer_chip_commercial.id -> {
                handleInterestChipClick(3, button.isChecked)
            }

            buttonId == activity_new_offer_chip_cosplay.id -> {
                handleInterestChipClick(4, button.isChecked)
            }

            buttonId == activity_new_offer_chip_dance.id -> {
                handleInterestChipClick(5, button.isChecked)
            }

            buttonId == activity_new_offer_chip_details.id -> {
                handleInterestChipClick(6, button.isChecked)
            }

            buttonId == activity_new_offer_chip_drawings.id -> {
                handleInterestChipClick(7, button.isChecked)
            }

            buttonId == activity_new_offer_chip_duo.id -> {
                handleInterestChipClick(8, button.isChecked)
            }

            buttonId == activity_new_offer_chip_erotic.id -> {
                handleInterestChipClick(9, button.isChecked)
            }

            buttonId == activity_new_offer_chip_fashion.id -> {
                handleInterestChipClick(10, button.isChecked)
            }

            buttonId == activity_new_offer_chip_fitness.id -> {
                handleInterestChipClick(11, button.isChecked)
            }

            buttonId == activity_new_offer_chip_glamour.id -> {
                handleInterestChipClick(12, button.isChecked)
            }

            buttonId == activity_new_offer_chip_indoor.id -> {
                handleInterestChipClick(13, button.isChecked)
            }

            buttonId == activity_new_offer_chip_lifestyle.id -> {
                handleInterestChipClick(14, button.isChecked)
            }

            buttonId == activity_new_offer_chip_lingerie.id -> {
                handleInterestChipClick(15, button.isChecked)
            }

            buttonId == activity_new_offer_chip_magazine.id -> {
                handleInterestChipClick(16, button.isChecked)
            }

            buttonId == activity_new_offer_chip_modeling.id -> {
                handleInterestChipClick(17, button.isChecked)
            }

            buttonId == activity_new_offer_chip_nude.id -> {
                handleInterestChipClick(18, button.isChecked)
            }

            buttonId == activity_new_offer_chip_outdoor.id -> {
                handleInterestChipClick(19, button.isChecked)
            }

            buttonId == activity_new_offer_chip_paint.id -> {
                handleInterestChipClick(20, button.isChecked)
            }

            buttonId == activity_new_offer_chip_pin_up.id -> {
                handleInterestChipClick(21, button.isChecked)
            }

            buttonId == activity_new_offer_chip_polaroid.id -> {
                handleInterestChipClick(22, button.isChecked)
            }

            buttonId == activity_new_offer_chip_portrait.id -> {
                handleInterestChipClick(23, button.isChecked)
            }

            buttonId == activity_new_offer_chip_portfolio.id -> {
                handleInterestChipClick(24, button.isChecked)
            }

            buttonId == activity_new_offer_chip_runway.id -> {
                handleInterestChipClick(25, button.isChecked)
            }

            buttonId == activity_new_offer_chip_studio.id -> {
                handleInterestChipClick(26, button.isChecked)
            }

            buttonId == activity_new_offer_chip_swimwear.id -> {
                handleInterestChipClick(27, button.isChecked)
            }

            buttonId == activity_new_offer_chip_topless.id -> {
                handleInterestChipClick(28, button.isChecked)
            }

            buttonId == activity_new_offer_chip_underwear.id -> {
                handleInterestChipClick(29, button.isChecked)
            }

            buttonId == activity_new_offer_chip_video_clip.id -> {
                // This is the highest index used, so Interest must declare at least 31 constants.
                // With fewer, Interest.values()[30] throws ArrayIndexOutOfBoundsException.
                handleInterestChipClick(30, button.isChecked)
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun handleInterestChipClick(
            idx : Int,
            isChecked : Boolean
    )
    {
        // Uses the constant's declared name, not a display string, so the stored values follow the
        // enum identifiers.
        val interest = Interest.values()[idx].name
        when (isChecked) {
            true -> {
                // If the list already exists, the name is appended. If not, a new list is created
                // holding this first name. A check adds one entry per change event.
                interests?.let {
                    interests?.add(interest)
                } ?: let {
                    interests = mutableListOf(interest)
                }
            }
            false -> {
                // Removes the first matching entry and does nothing if the name is absent.
                interests?.remove(interest)
                interests?.let {
                    // Resets the list to null once its last entry is removed. For example,
                    // checking beauty gives a list with one name, and unchecking it leaves an
                    // empty list that becomes null, so publish reports missing keys again.
                    if (it.size == 0) {
                        interests = null
                    }
                }
            }
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun onPublishClicked()
    {
        // Trimming makes a whitespace-only title or content count as empty.
        val title = activity_new_offer_et_title.text.toString().trim()
        val details = activity_new_offer_et_content.text.toString().trim()

        // The branches are tried in order and stop at the first match. For example, with both
        // title and content empty, only the title error appears, and the content error shows on a
        // later tap once the title is filled.
        when {
            title.isEmpty() -> {
                activity_new_offer_til_title.error = getString(R.string.text_error_title_required)
            }

            details.isEmpty() -> {
                activity_new_offer_til_content.error = getString(R.string.text_error_content_required)
            }

            // Relies on interests being null whenever no chip is checked, which
            // handleInterestChipClick maintains.
            interests == null -> {
                activity_new_offer_til_keys.error = getString(R.string.text_error_keys_required)
            }

            else -> {
                // This is the only success action here. The item is disabled and shows the
                // publishing label, and nothing in this class turns it back on.
                enableMenuItem(false)
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private fun enableMenuItem(enabled : Boolean)
    {
        // Both steps use safe calls, so a null menuItem leaves the toolbar unchanged.
        menuItem?.let {
            it.isEnabled = enabled
        }

        menuItem?.let {
            // The label follows the flag: true restores the publish text and false shows the
            // publishing text.
            it.title = when (enabled) {
                true -> getString(R.string.menu_item_publish)
                false -> getString(R.string.menu_item_publishing)
            }
        }
    }
}
