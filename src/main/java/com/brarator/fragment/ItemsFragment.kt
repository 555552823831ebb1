/*
 * Shows one user's profile as a fixed list of 26 rows, each with a title, a value and an icon, and
 * for other people's profiles some rows get an action button. newInstance puts the User into the
 * fragment arguments, onCreate reads it back, and onViewCreated gives it to
 * DetailsRecyclerAdapter. The adapter maps each row position to one profile field. Its holder's
 * bind picks the title, value and icon for that position, and it also decides whether the row
 * shows a contact, call or visit button. The holder itself is the button's click listener, and
 * onClick uses the same position numbers to start the matching action.
 */
package com.brarator.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brarator.R
import com.brarator.misc.Country
import com.brarator.misc.Ethnicity
import com.brarator.misc.Interest
import com.brarator.misc.Language
import com.brarator.misc.Profile
import com.brarator.misc.Sex
import com.brarator.misc.Status
import com.brarator.misc.callNumber
import com.brarator.misc.formatDateWithAge
import com.brarator.misc.formatPlace
import com.brarator.misc.openInstagram
import com.brarator.misc.sendEmail
import com.brarator.misc.visitWebsite
import com.brarator.parse.User
import com.brarator.parse.current
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.fragment_items.view.*
import kotlinx.android.synthetic.main.vh_data.*

class ItemsFragment : Fragment(R.layout.fragment_items) {

    // Filled only from the arguments set by newInstance; if the fragment is created without them,
    // onCreate leaves this unset and the first read in onViewCreated throws.
    private lateinit var user: User

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The !! throws if the bundle has no entry under ARG_USER, so a bundle without the
            // user fails here rather than later in the list.
            user = it.getParcelable(ARG_USER)!!
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A vertical, non-reversed list, so row 0 (the name) is at the top.
        requireView().fragment_details_rv_items.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The adapter keeps this User object, and nothing here calls notify methods, so each row
        // shows the values read when it is bound.
        requireView().fragment_details_rv_items.adapter = DetailsRecyclerAdapter(user)
    }

    // Has no data list; the row count is fixed and every row reads its field from the same User,
    // chosen by position.
    class DetailsRecyclerAdapter(private val user: User) : RecyclerView.Adapter<DetailsRecyclerAdapter.DataViewHolder>() {

        companion object {
            /**
             * Rows 0 to 25. Each when in bind handles 0 to 24 on its own and sends everything else
             * to the TikTok branch, so row 25 is TikTok. Changing this count means changing those
             * branches too.
             */
            private const val TOTAL_ITEMS = 26
        }

        /**
         * The row is inflated with attachToRoot false because RecyclerView attaches the holder's
         * view itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = DataViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.vh_data, parent, false))

        /**
         * The position argument is not passed on; bind reads adapterPosition, which gives the same
         * index while binding.
         */
        override fun onBindViewHolder(holder: DataViewHolder, position: Int) = holder.bind()

        override fun getItemCount(): Int {
            return TOTAL_ITEMS
        }

        /**
         * LayoutContainer lets the synthetic vh_detail_* references resolve against containerView.
         * The holder is also the click listener, so one object serves the button for any position
         * it is later bound to.
         */
        inner class DataViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer, View.OnClickListener {

            /**
             * Works out three values from the current position and then applies them together at
             * the end. A null description means the field is missing and is shown as a red "not
             * mentioned" text.
             */
            fun bind() {
                val context = containerView.context
                val title = when (adapterPosition) {
                    0 -> R.string.text_title_name
                    1 -> R.string.text_title_about
                    2 -> R.string.text_title_email
                    3 -> R.string.text_title_phone
                    4 -> R.string.text_title_web
                    5 -> R.string.text_title_sex
                    6 -> R.string.text_title_nationality
                    7 -> R.string.text_title_ethnicity
                    8 -> R.string.text_title_status
                    9 -> R.string.text_title_travel
                    10 -> R.string.text_title_spoken_languages
                    11 -> R.string.text_title_profile
                    12 -> R.string.text_title_interests
                    13 -> R.string.text_title_birth_date
                    14 -> R.string.text_title_address
                    15 -> R.string.text_title_education
                    16 -> R.string.text_title_profession
                    17 -> R.string.text_title_height
                    18 -> R.string.text_title_weight
                    19 -> R.string.text_title_instagram
                    20 -> R.string.text_title_linkedin
                    21 -> R.string.text_title_facebook
                    22 -> R.string.text_title_youtube
                    23 -> R.string.text_title_twitter
                    24 -> R.string.text_title_snapchat
                    else -> R.string.text_title_tiktok
                }
                // Most rows check the user's has* flag first and yield null when it is false, so
                // an unset field becomes "not mentioned" instead of an empty line.
                val description = when (adapterPosition) {
                    0 -> if (user.hasName) user.name else null
                    1 -> if (user.hasBio) user.bio else null
                    // Email has no has* check; its value is used as it is, and it still falls back
                    // to "not mentioned" if it is null.
                    2 -> user.mail
                    3 -> if (user.hasPhone) user.phone else null
                    4 -> if (user.hasWeb) user.web else null
                    // The stored text must be an enum constant name, or valueOf throws. The
                    // constant's index plus one selects the array entry, so entry 0 of each array
                    // is never read here: a constant at index 2 shows entry 3.
                    5 -> if (user.hasSex) context.resources.getStringArray(R.array.sexes)[Sex.values().indexOf(Sex.valueOf(user.sex!!)) + 1] else null
                    6 -> if (user.hasNationality) context.resources.getStringArray(R.array.countries)[Country.values().indexOf(Country.valueOf(user.nationality!!)) + 1] else null
                    7 -> if (user.hasEthnicity) context.resources.getStringArray(R.array.ethnicities)[Ethnicity.values().indexOf(Ethnicity.valueOf(user.ethnicity!!)) + 1] else null
                    8 -> if (user.hasStatus) context.resources.getStringArray(R.array.status)[Status.values().indexOf(Status.valueOf(user.status!!)) + 1] else null
                    // A true flag shows options entry 1, and false shows entry 2.
                    9 -> if (user.hasIsWillingToTravel) context.resources.getStringArray(R.array.options)[if (user.isWillingToTravel!!) 1 else 2] else null
                    // Each stored language name becomes its enum index, and the index becomes a
                    // chip string. mapNotNull drops indices past 13, and the rest are joined with
                    // " - ". Two values at indices 3 and 4 give the english and french strings as
                    // "A - B". An empty list gives an empty string, not null, so it is shown in
                    // black and not as "not mentioned".
                    10 -> if (user.hasLanguages) user.languagesList!!.mapNotNull { when(Language.values().indexOf(Language.valueOf(it))) {
                        0 -> context.getString(R.string.text_chip_arabic)
                        1 -> context.getString(R.string.text_chip_chinese)
                        2 -> context.getString(R.string.text_chip_dutch)
                        3 -> context.getString(R.string.text_chip_english)
                        4 -> context.getString(R.string.text_chip_french)
                        5 -> context.getString(R.string.text_chip_german)
                        6 -> context.getString(R.string.text_chip_greek)
                        7 -> context.getString(R.string.text_chip_hindi)
                        8 -> context.getString(R.string.text_chip_japanese)
                        9 -> context.getString(R.string.text_chip_korean)
                        10 -> context.getString(R.string.text_chip_portuguese)
                        11 -> context.getString(R.string.text_chip_russian)
                        12 -> context.getString(R.string.text_chip_spanish)
                        13 -> context.getString(R.string.text_chip_turkish)
                        else -> null
                    } }.joinToString(" - ") else null
                    // Same index-to-string mapping as languages, covering indices 0 to 15; any
                    // other index is dropped.
                    11 -> if (user.hasProfiles) user.profilesList!!.mapNotNull { when(Profile.values().indexOf(Profile.valueOf(it))) {
                        0 -> context.getString(R.string.text_chip_model)
                        1 -> context.getString(R.string.text_chip_actor)
                        2 -> context.getString(R.string.text_chip_comedian)
                        3 -> context.getString(R.string.text_chip_dancer)
                        4 -> context.getString(R.string.text_chip_singer)
                        5 -> context.getString(R.string.text_chip_musician)
                        6 -> context.getString(R.string.text_chip_artist)
                        7 -> context.getString(R.string.text_chip_stylist)
                        8 -> context.getString(R.string.text_chip_influencer)
                        9 -> context.getString(R.string.text_chip_photographer)
                        10 -> context.getString(R.string.text_chip_videographer)
                        11 -> context.getString(R.string.text_chip_author)
                        12 -> context.getString(R.string.text_chip_makeup_artist)
                        13 -> context.getString(R.string.text_chip_hair_stylist)
                        14 -> context.getString(R.string.text_chip_fitness_coach)
                        15 -> context.getString(R.string.text_chip_athlete)
                        else -> null
                    } }.joinToString(" - ") else null
                    // Same mapping again for interests, covering indices 0 to 30.
                    12 -> if (user.hasInterests) user.interestsList!!.mapNotNull { when(Interest.values().indexOf(Interest.valueOf(it))) {
                        0 -> context.getString(R.string.text_chip_beauty)
                        1 -> context.getString(R.string.text_chip_boudoir)
                        2 -> context.getString(R.string.text_chip_body)
                        3 -> context.getString(R.string.text_chip_commercial)
                        4 -> context.getString(R.string.text_chip_cosplay)
                        5 -> context.getString(R.string.text_chip_dance)
                        6 -> context.getString(R.string.text_chip_details)
                        7 -> context.getString(R.string.text_chip_drawings)
                        8 -> context.getString(R.string.text_chip_duo)
                        9 -> context.getString(R.string.text_chip_erotic)
                        10 -> context.getString(R.string.text_chip_fashion)
                        11 -> context.getString(R.string.text_chip_fitness)
                        12 -> context.getString(R.string.text_chip_glamour)
                        13 -> context.getString(R.string.text_chip_indoor)
                        14 -> context.getString(R.string.text_chip_lifestyle)
                        15 -> context.getString(R.string.text_chip_lingerie)
                        16 -> context.getString(R.string.text_chip_magazine)
                        17 -> context.getString(R.string.text_chip_modeling)
                        18 -> context.getString(R.string.text_chip_nude)
                        19 -> context.getString(R.string.text_chip_outdoor)
                        20 -> context.getString(R.string.text_chip_paint)
                        21 -> context.getString(R.string.text_chip_pin_up)
                        22 -> context.getString(R.string.text_chip_polaroid)
                        23 -> context.getString(R.string.text_chip_portrait)
                        24 -> context.getString(R.string.text_chip_portfolio)
                        25 -> context.getString(R.string.text_chip_runway)
                        26 -> context.getString(R.string.text_chip_studio)
                        27 -> context.getString(R.string.text_chip_swimwear)
                        28 -> context.getString(R.string.text_chip_topless)
                        29 -> context.getString(R.string.text_chip_underwear)
                        30 -> context.getString(R.string.text_chip_video_clip)
                        else -> null
                    } }.joinToString(" - ") else null
                    // bornAt is non-null asserted once hasBornAt is true and is formatted together
                    // with the age.
                    13 -> if (user.hasBornAt) user.bornAt!!.formatDateWithAge(context) else null
                    // Uses a safe call, so a null address still becomes null here and is shown as
                    // "not mentioned" even when hasAddress is true.
                    14 -> if (user.hasAddress) user.address?.formatPlace() else null
                    15 -> if (user.hasEducation) user.education else null
                    16 -> if (user.hasProfession) user.profession else null
                    // The localized placeholder string is a format pattern filled with the height;
                    // weight below works the same way.
                    17 -> if (user.hasHeight) context.getString(R.string.placeholder_height).format(user.height) else null
                    18 -> if (user.hasWeight) context.getString(R.string.placeholder_weight).format(user.weight) else null
                    19 -> if (user.hasInstagram) user.instagram else null
                    20 -> if (user.hasLinkedin) user.linkedin else null
                    21 -> if (user.hasFacebook) user.facebook else null
                    22 -> if (user.hasYoutube) user.youtube else null
                    23 -> if (user.hasTwitter) user.twitter else null
                    24 -> if (user.hasSnapchat) user.snapchat else null
                    else -> if (user.hasTiktok) user.tiktok else null
                }
                // Icons follow the same position order as the titles, so adding a row means adding
                // a branch to all three whens and to getItemCount.
                val icon = when (adapterPosition) {
                    0 -> R.drawable.ic_account_outline
                    1 -> R.drawable.ic_information_outline
                    2 -> R.drawable.ic_email_outline
                    3 -> R.drawable.ic_phone_outline
                    4 -> R.drawable.ic_web
                    5 -> R.drawable.ic_gender_male_female
                    6 -> R.drawable.ic_earth
                    7 -> R.drawable.ic_account_multiple_outline
                    8 -> R.drawable.ic_human_male_female
                    9 -> R.drawable.ic_airplane
                    10 -> R.drawable.ic_translate
                    11 -> R.drawable.ic_face_outline
                    12 -> R.drawable.ic_camera_iris
                    13 -> R.drawable.ic_cake_variant
                    14 -> R.drawable.ic_home_outline
                    15 -> R.drawable.ic_school_outline
                    16 -> R.drawable.ic_briefcase_outline
                    17 -> R.drawable.ic_ruler
                    18 -> R.drawable.ic_weight
                    19 -> R.drawable.ic_instagram
                    20 -> R.drawable.ic_linkedin
                    21 -> R.drawable.ic_facebook
                    22 -> R.drawable.ic_youtube
                    23 -> R.drawable.ic_twitter
                    24 -> R.drawable.ic_snapchat
                    else -> R.drawable.ic_tiktok
                }
                // Action buttons are handled only when the profile belongs to someone else. On the
                // viewer's own profile this block is skipped and the button is never touched. The
                // !! throws if there is no current user.
                if (!user.hasSameId(current!!)) {
                    // Holders are recycled between positions, so the button is reset first and
                    // shown again only on rows with an action.
                    vh_detail_button_action.visibility = View.GONE
                    vh_detail_button_action.setOnClickListener(null)
                    when (adapterPosition) {
                        // The email row offers contact without checking the address, matching how
                        // its value is shown without a has* check.
                        2 -> {
                            vh_detail_button_action.visibility = View.VISIBLE
                            vh_detail_button_action.setText(R.string.button_contact)
                            vh_detail_button_action.setOnClickListener(this)
                        }
                        // The call, visit and Instagram buttons use the same has* flags as their
                        // values, so a button shows only beside a field that is filled in; onClick
                        // relies on that for its !! reads.
                        3 -> {
                            if (user.hasPhone) {
                                vh_detail_button_action.visibility = View.VISIBLE
                                vh_detail_button_action.setText(R.string.button_call)
                                vh_detail_button_action.setOnClickListener(this)
                            }
                        }
                        4 -> {
                            if (user.hasWeb) {
                                vh_detail_button_action.visibility = View.VISIBLE
                                vh_detail_button_action.setText(R.string.button_visit)
                                vh_detail_button_action.setOnClickListener(this)
                            }
                        }
                        19 -> {
                            if (user.hasInstagram) {
                                vh_detail_button_action.visibility = View.VISIBLE
                                vh_detail_button_action.setText(R.string.button_visit)
                                vh_detail_button_action.setOnClickListener(this)
                            }
                        }
                        else -> {
                            vh_detail_button_action.visibility = View.GONE
                            vh_detail_button_action.setOnClickListener(null)
                        }
                    }
                }
                // The title and icon are always set, because a recycled holder may still show the
                // previous row's content.
                vh_detail_title.setText(title)
                // A missing value is replaced by the "not mentioned" text.
                vh_detail_subtitle.text = description ?: context.getString(R.string.text_title_not_mentioned)
                // The colour is set on every bind, both ways, so a recycled row does not keep red
                // text from a missing field.
                vh_detail_subtitle.setTextColor(ContextCompat.getColor(context, if (description == null) R.color.colorRed else R.color.colorBlack))
                vh_detail_icon.setImageResource(icon)
            }

            /**
             * Reads adapterPosition when the click happens, not when bind ran. Only rows 2, 3, 4
             * and 19 act, which are the rows where bind sets this listener; the other positions do
             * nothing.
             */
            override fun onClick(view: View?) {
                when (adapterPosition) {
                    2 -> sendEmail(view!!.context, user.mail)
                    3 -> callNumber(view!!.context, user.phone!!)
                    4 -> visitWebsite(view!!.context, user.web!!)
                    19 -> openInstagram(view!!.context, user.instagram!!)
                }
            }
        }
    }

    companion object {
        /**
         * The key starts with the class name, which keeps it apart from other keys that may share
         * the arguments bundle.
         */
        private const val ARG_USER = "com.brarator.fragment.ItemsFragment.ARG_USER"

        @JvmStatic
        fun newInstance(user: User) = ItemsFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_USER, user)
            }
        }
    }
}
