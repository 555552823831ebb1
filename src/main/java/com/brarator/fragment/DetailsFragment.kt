/*
 * Shows the current profile as a vertical list: one header row with the picture, then 27 labelled
 * rows, each pairing a title, an icon and a value read from the shared `current` profile. The
 * fragment subscribes to the event bus for its whole lifetime. On each ProfileUpdateEvent it asks
 * the adapter to rebind every row. The adapter keeps no data of its own: each holder reads
 * `current` while binding and picks its field by adapter position, so the three position tables in
 * DataViewHolder.bind and TOTAL_ITEMS must change together. Rows with no value show a red fallback
 * text.
 */
package com.brarator.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brarator.R
import com.brarator.misc.Country
import com.brarator.misc.Ethnicity
import com.brarator.misc.Interest
import com.brarator.misc.Language
import com.brarator.misc.Profile
import com.brarator.misc.ProfileUpdateEvent
import com.brarator.misc.Sex
import com.brarator.misc.Status
import com.brarator.misc.byteArrayToBitmap
import com.brarator.misc.formatDateWithAge
import com.brarator.misc.formatPlace
import com.brarator.parse.current
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.fragment_details.*
import kotlinx.android.synthetic.main.vh_data.view.*
import kotlinx.android.synthetic.main.vh_header.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Passing the layout id to the Fragment constructor makes the base class inflate fragment_details
 * itself, so there is no onCreateView override; the RecyclerView inside that layout is set up in
 * onViewCreated.
 */
class DetailsFragment : Fragment(R.layout.fragment_details) {

    /**
     * Registration is tied to the fragment instance, not to its view, so events can arrive between
     * onDestroyView and a later onViewCreated; onProfileUpdated has to cope with that.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate. EventBus throws if the same subscriber
        // registers twice. A subscriber left registered after destruction would stay reachable
        // from the bus and keep receiving events.
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fresh adapter is attached to every new view. It holds no state, so nothing from an
        // earlier view needs to be carried over.
        fragment_details_rv_items.run {
            // Vertical and not reversed, so position 0, the header, sits at the top of the list.
            layoutManager = LinearLayoutManager(
                this@DetailsFragment.context, RecyclerView.VERTICAL, false
            )
            adapter = DetailsRecyclerAdapter()
        }
    }

    /**
     * Delivered on the main thread because the handler touches views. The event's contents are not
     * read; every row rereads the fields from `current` when it rebinds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onProfileUpdated(event: ProfileUpdateEvent) {
        // Without a view there is nothing to redraw; a new view binds the current profile.
        if (view == null) return
        fragment_details_rv_items.run {
            // The item count never changes, so a full data-set change only serves to rebind all 28
            // rows against the updated profile. The safe call skips the refresh when no adapter is
            // set.
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Fixed-size adapter over a single profile. Position 0 is the header and positions 1 to 27 are
     * data rows; the field a row shows depends only on its position, never on any list held here.
     */
    class DetailsRecyclerAdapter :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        companion object {
            /**
             * Header plus 27 data rows. Positions 1 to 26 are matched explicitly in
             * DataViewHolder.bind and position 27 falls through to the else branches. Raising this
             * number without extending those tables would make every extra row repeat the last
             * row's title, value and icon.
             */
            private const val TOTAL_ITEMS = 28
            private const val VIEW_TYPE_HEADER = 1
            /**
             * onCreateViewHolder tests only for this value; any other view type, not just
             * VIEW_TYPE_HEADER, produces a header holder.
             */
            private const val VIEW_TYPE_DATA = 0
        }

        /**
         * Holder for one title, value and icon row. LayoutContainer lets the synthetic accessors
         * on containerView cache their view lookups instead of searching the view tree on each
         * bind.
         */
        class DataViewHolder(
            override val containerView: View
        ) : RecyclerView.ViewHolder(containerView), LayoutContainer {
            /**
             * Takes no arguments and reads adapterPosition, so it is only meaningful while the
             * holder is bound to a position. The three when blocks below map that same position to
             * a title, a value and an icon. `current!!` throws if no profile is loaded at bind
             * time.
             */
            fun bind() {
                val context = containerView.context
                // Example: position 7 yields the sex title here, the sex value from the next block
                // and the gender icon from the third; the else branch serves position 27.
                val title = when (adapterPosition) {
                    1 -> R.string.text_title_username
                    2 -> R.string.text_title_name
                    3 -> R.string.text_title_about
                    4 -> R.string.text_title_email
                    5 -> R.string.text_title_phone
                    6 -> R.string.text_title_web
                    7 -> R.string.text_title_sex
                    8 -> R.string.text_title_nationality
                    9 -> R.string.text_title_ethnicity
                    10 -> R.string.text_title_status
                    11 -> R.string.text_title_travel
                    12 -> R.string.text_title_spoken_languages
                    13 -> R.string.text_title_profile
                    14 -> R.string.text_title_interests
                    15 -> R.string.text_title_birth_date
                    16 -> R.string.text_title_address
                    17 -> R.string.text_title_education
                    18 -> R.string.text_title_profession
                    19 -> R.string.text_title_height
                    20 -> R.string.text_title_weight
                    21 -> R.string.text_title_linkedin
                    22 -> R.string.text_title_facebook
                    23 -> R.string.text_title_youtube
                    24 -> R.string.text_title_twitter
                    25 -> R.string.text_title_snapchat
                    26 -> R.string.text_title_tiktok
                    else -> R.string.text_title_instagram
                }
                // Each value is null when the profile's matching has-flag is false, and bind later
                // turns null into the red fallback text. Username and email are read without a
                // flag check and shown as they are.
                val data = when (adapterPosition) {
                    1 -> {
                        current!!.username
                    }
                    2 -> {
                        if (current!!.hasName) {
                            current!!.name
                        } else null
                    }
                    3 -> {
                        if (current!!.hasBio) {
                            current!!.bio
                        } else null
                    }
                    4 -> {
                        current!!.email
                    }
                    5 -> {
                        if (current!!.hasPhone) {
                            current!!.phone
                        } else null
                    }
                    6 -> {
                        if (current!!.hasWeb) {
                            current!!.web
                        } else null
                    }
                    7 -> {
                        // The stored string is parsed with Sex.valueOf, which throws on an unknown
                        // name. The constant's index plus one then selects the array entry, so the
                        // first constant maps to entry 1 and entry 0 is never chosen by this code.
                        // The array must list its entries in the enum's declaration order.
                        if (current!!.hasSex) context.resources.getStringArray(R.array.sexes)[1 + Sex.values().indexOf(
                                Sex.valueOf(current!!.sex!!)
                            )]
                        else null
                    }
                    8 -> {
                        // Same enum-to-array lookup as the sex row: a stored value naming the
                        // third Country constant (index 2) shows countries[1 + 2], that is
                        // countries[3].
                        if (current!!.hasNationality) context.resources.getStringArray(R.array.countries)[1 + Country.values()
                            .indexOf(Country.valueOf(current!!.nationality!!))] else null
                    }
                    9 -> {
                        if (current!!.hasEthnicity) context.resources.getStringArray(R.array.ethnicities)[1 + Ethnicity.values()
                            .indexOf(Ethnicity.valueOf(current!!.ethnicity!!))] else null
                    }
                    10 -> {
                        if (current!!.hasStatus) context.resources.getStringArray(R.array.status)[1 + Status.values()
                            .indexOf(Status.valueOf(current!!.status!!))] else null
                    }
                    11 -> {
                        if (current!!.hasIsWillingToTravel) {
                            // true selects options[1] and false selects options[2]; as in the enum
                            // rows, entry 0 of the array is not used here.
                            context.resources.getStringArray(R.array.options)[(if (current!!.isWillingToTravel!!) 1 else 2)]
                        } else null
                    }
                    12 -> {
                        // Each stored language name becomes its enum index and then a chip label.
                        // Indexes above 13 fall to null and mapNotNull drops them, while an
                        // unknown name makes valueOf throw. Labels are joined with " - ", so
                        // entries at indexes 3 and 5 give the english and german labels as "A -
                        // B". An empty list gives an empty string rather than null, so the row
                        // shows blank black text and not the fallback.
                        if (current!!.hasLanguages) current!!.languagesList!!.mapNotNull {
                            when (Language.values()
                                .indexOf(Language.valueOf(it))) {
                                0 -> context.getString(
                                    R.string.text_chip_arabic
                                )
                                1 -> context.getString(
                                    R.string.text_chip_chinese
                                )
                                2 -> context.getString(
                                    R.string.text_chip_dutch
                                )
                                3 -> context.getString(
                                    R.string.text_chip_english
                                )
                                4 -> context.getString(
                                    R.string.text_chip_french
                                )
                                5 -> context.getString(
                                    R.string.text_chip_german
                                )
                                6 -> context.getString(
                                    R.string.text_chip_greek
                                )
                                7 -> context.getString(
                                    R.string.text_chip_hindi
                                )
                                8 -> context.getString(
                                    R.string.text_chip_japanese
                                )
                                9 -> context.getString(
                                    R.string.text_chip_korean
                                )
                                10 -> context.getString(
                                    R.string.text_chip_portuguese
                                )
                                11 -> context.getString(
                                    R.string.text_chip_russian
                                )
                                12 -> context.getString(
                                    R.string.text_chip_spanish
                                )
                                13 -> context.getString(
                                    R.string.text_chip_turkish
                                )
                                else -> null
                            }
                        }.joinToString(" - ") else null
                    }
                    13 -> {
                        // Same mapping as the languages row, applied to the Profile enum with 16
                        // labels. The branches match on the enum index rather than on the
                        // constant, so reordering the enum silently changes which label a stored
                        // value gets.
                        if (current!!.hasProfiles) current!!.profilesList!!.mapNotNull {
                            when (Profile.values()
                                .indexOf(Profile.valueOf(it))) {
                                0 -> context.getString(
                                    R.string.text_chip_model
                                )
                                1 -> context.getString(
                                    R.string.text_chip_actor
                                )
                                2 -> context.getString(
                                    R.string.text_chip_comedian
                                )
                                3 -> context.getString(
                                    R.string.text_chip_dancer
                                )
                                4 -> context.getString(
                                    R.string.text_chip_singer
                                )
                                5 -> context.getString(
                                    R.string.text_chip_musician
                                )
                                6 -> context.getString(
                                    R.string.text_chip_artist
                                )
                                7 -> context.getString(
                                    R.string.text_chip_stylist
                                )
                                8 -> context.getString(
                                    R.string.text_chip_influencer
                                )
                                9 -> context.getString(
                                    R.string.text_chip_photographer
                                )
                                10 -> context.getString(
                                    R.string.text_chip_videographer
                                )
                                11 -> context.getString(
                                    R.string.text_chip_author
                                )
                                12 -> context.getString(
                                    R.string.text_chip_makeup_artist
                                )
                                13 -> context.getString(
                                    R.string.text_chip_hair_stylist
                                )
                                14 -> context.getString(
                                    R.string.text_chip_fitness_coach
                                )
                                15 -> context.getString(
                                    R.string.text_chip_athlete
                                )
                                else -> null
                            }
                        }.joinToString(" - ") else null
                    }
                    14 -> {
                        // Interests use the same index-to-label mapping, here over 31 entries
                        // numbered 0 to 30; constants past 30 are dropped from the joined text.
                        if (current!!.hasInterests) current!!.interestsList!!.mapNotNull {
                            when (Interest.values()
                                .indexOf(Interest.valueOf(it))) {
                                0 -> context.getString(
                                    R.string.text_chip_beauty
                                )
                                1 -> context.getString(
                                    R.string.text_chip_boudoir
                                )
                                2 -> context.getString(
                                    R.string.text_chip_body
                                )
                                3 -> context.getString(
                                    R.string.text_chip_commercial
                                )
                                4 -> context.getString(
                                    R.string.text_chip_cosplay
                                )
                                5 -> context.getString(
                                    R.string.text_chip_dance
                                )
                                6 -> context.getString(
                                    R.string.text_chip_details
                                )
                                7 -> context.getString(
                                    R.string.text_chip_drawings
                                )
                                8 -> context.getString(
                                    R.string.text_chip_duo
                                )
                                9 -> context.getString(
                                    R.string.text_chip_erotic
                                )
                                10 -> context.getString(
                                    R.string.text_chip_fashion
                                )
                                11 -> context.getString(
                                    R.string.text_chip_fitness
                                )
                                12 -> context.getString(
                                    R.string.text_chip_glamour
                                )
                                13 -> context.getString(
                                    R.string.text_chip_indoor
                                )
                                14 -> context.getString(
                                    R.string.text_chip_lifestyle
                                )
                                15 -> context.getString(
                                    R.string.text_chip_lingerie
                                )
                                16 -> context.getString(
                                    R.string.text_chip_magazine
                                )
                                17 -> context.getString(
                                    R.string.text_chip_modeling
                                )
                                18 -> context.getString(
                                    R.string.text_chip_nude
                                )
                                19 -> context.getString(
                                    R.string.text_chip_outdoor
                                )
                                20 -> context.getString(
                                    R.string.text_chip_paint
                                )
                                21 -> context.getString(
                                    R.string.text_chip_pin_up
                                )
                                22 -> context.getString(
                                    R.string.text_chip_polaroid
                                )
                                23 -> context.getString(
                                    R.string.text_chip_portrait
                                )
                                24 -> context.getString(
                                    R.string.text_chip_portfolio
                                )
                                25 -> context.getString(
                                    R.string.text_chip_runway
                                )
                                26 -> context.getString(
                                    R.string.text_chip_studio
                                )
                                27 -> context.getString(
                                    R.string.text_chip_swimwear
                                )
                                28 -> context.getString(
                                    R.string.text_chip_topless
                                )
                                29 -> context.getString(
                                    R.string.text_chip_underwear
                                )
                                30 -> context.getString(
                                    R.string.text_chip_video_clip
                                )
                                else -> null
                            }
                        }.joinToString(" - ") else null
                    }
                    15 -> {
                        // bornAt is force-unwrapped once the flag is set, so a set flag paired
                        // with a null date throws instead of showing the fallback.
                        if (current!!.hasBornAt) current!!.bornAt!!.formatDateWithAge(
                            context
                        ) else null
                    }
                    16 -> {
                        // Unlike the other flagged rows, a set flag with a null address does not
                        // throw: takeIf passes null through, the safe call skips formatPlace, and
                        // the fallback text appears.
                        if (current!!.hasAddress) current!!.address.takeIf { it != null }
                            ?.formatPlace() else null
                    }
                    17 -> {
                        if (current!!.hasEducation) current!!.education else null
                    }
                    18 -> {
                        if (current!!.hasProfession) current!!.profession else null
                    }
                    19 -> {
                        // The height is substituted into a format string resource with
                        // String.format, which follows the default locale for any number
                        // formatting; weight below is built the same way.
                        if (current!!.hasHeight) String.format(
                            context.getString(R.string.placeholder_height), current!!.height
                        ) else null
                    }
                    20 -> {
                        if (current!!.hasWeight) String.format(
                            context.getString(R.string.placeholder_weight), current!!.weight
                        ) else null
                    }
                    21 -> {
                        // The social-link rows, 21 to 27, show the stored string exactly as held,
                        // with no formatting or validation.
                        if (current!!.hasLinkedin) current!!.linkedin else null
                    }
                    22 -> {
                        if (current!!.hasFacebook) current!!.facebook else null
                    }
                    23 -> {
                        if (current!!.hasYoutube) current!!.youtube else null
                    }
                    24 -> {
                        if (current!!.hasTwitter) current!!.twitter else null
                    }
                    25 -> {
                        if (current!!.hasSnapchat) current!!.snapchat else null
                    }
                    26 -> {
                        if (current!!.hasTiktok) current!!.tiktok else null
                    }
                    else -> {
                        if (current!!.hasInstagram) current!!.instagram else null
                    }
                }
                // Icons follow the same position order as the titles, and position 27 gets the
                // else icon. A new row needs a matching entry in all three tables.
                val icon = when (adapterPosition) {
                    1 -> R.drawable.ic_at
                    2 -> R.drawable.ic_account_outline
                    3 -> R.drawable.ic_information_outline
                    4 -> R.drawable.ic_email_outline
                    5 -> R.drawable.ic_phone_outline
                    6 -> R.drawable.ic_web
                    7 -> R.drawable.ic_gender_male_female
                    8 -> R.drawable.ic_earth
                    9 -> R.drawable.ic_account_multiple_outline
                    10 -> R.drawable.ic_human_male_female
                    11 -> R.drawable.ic_airplane
                    12 -> R.drawable.ic_translate
                    13 -> R.drawable.ic_face_outline
                    14 -> R.drawable.ic_camera_iris
                    15 -> R.drawable.ic_cake_variant
                    16 -> R.drawable.ic_home_outline
                    17 -> R.drawable.ic_school_outline
                    18 -> R.drawable.ic_briefcase_outline
                    19 -> R.drawable.ic_ruler
                    20 -> R.drawable.ic_weight
                    21 -> R.drawable.ic_linkedin
                    22 -> R.drawable.ic_facebook
                    23 -> R.drawable.ic_youtube
                    24 -> R.drawable.ic_twitter
                    25 -> R.drawable.ic_snapchat
                    26 -> R.drawable.ic_tiktok
                    else -> R.drawable.ic_instagram
                }
                // The title is set from a resource id, while the subtitle receives a plain string.
                containerView.vh_detail_title.setText(title)
                containerView.vh_detail_subtitle.run {
                    // A null value shows the not-mentioned string in red, and any non-null value,
                    // even an empty one, shows in black. Text and colour are both set on every
                    // bind because a recycled holder keeps whatever the previous row set.
                    text =
                        data ?: context.getString(R.string.text_title_not_mentioned)
                    setTextColor(
                        ContextCompat.getColor(
                            context, if (data == null) R.color.colorRed
                            else R.color.colorBlack
                        )
                    )
                }
                containerView.vh_detail_icon.setImageResource(icon)
            }
        }

        /**
         * Holder for position 0. It shows either the decoded profile picture or a placeholder
         * image, never both.
         */
        class HeaderViewHolder(
            override val containerView: View
        ) : RecyclerView.ViewHolder(containerView), LayoutContainer {

            fun bind() {
                // The picture bytes are decoded again on every bind, including each rebind after a
                // profile update. Both visibilities are set in each branch, so removing a picture
                // that was shown before swaps the header back to the placeholder.
                if (current!!.hasPicture) {
                    containerView.vh_header_iv_avatar.run {
                        setImageBitmap(
                            byteArrayToBitmap(current!!.picture!!)
                        )
                    }
                    containerView.vh_header_iv_avatar.isVisible = true
                    containerView.vh_header_iv_placeholder.isVisible = false
                } else {
                    containerView.vh_header_iv_avatar.isVisible = false
                    containerView.vh_header_iv_placeholder.isVisible = true
                }
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // The type from getItemViewType picks the layout. Views are inflated with attachToRoot
            // false because RecyclerView attaches them itself; attaching here would make
            // RecyclerView throw when it adds the view.
            return if (viewType != VIEW_TYPE_DATA) HeaderViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.vh_header, parent, false)
            )
            else DataViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.vh_data, parent, false)
            )
        }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder, position: Int
        ) {
            // The position argument is not passed on, since each holder reads its own
            // adapterPosition inside bind. Holders of any other class are left unbound.
            if (holder is DataViewHolder) holder.bind()
            else if (holder is HeaderViewHolder) holder.bind()
        }

        /**
         * The count is constant and independent of the profile, so rows with missing data still
         * appear, showing the fallback text.
         */
        override fun getItemCount(): Int = TOTAL_ITEMS

        /**
         * Only the first row is a header; every other position, including any beyond TOTAL_ITEMS,
         * is reported as a data row.
         */
        override fun getItemViewType(position: Int): Int = when (position) {
            0 -> VIEW_TYPE_HEADER
            else -> VIEW_TYPE_DATA
        }

    }

    companion object {
        @JvmStatic
        fun newInstance() = DetailsFragment()
    }
}
