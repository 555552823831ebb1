/*
 * Edits the profile held in `current`: it fills the form from it, tracks the user's edits, then
 * validates and submits everything through `saveProfile`. `onCreate` copies each stored value into
 * its text field, chip, spinner or seek bar first, and only then attaches listeners, so filling
 * the form does not fire the edit handlers. Some choices live in fields rather than widgets: the
 * place, the birth date, the chip lists and the avatar flag. Pickers write these fields through
 * `onActivityResult` and `onDateSet`, and the chip handlers keep the three lists in step with the
 * checked chips. `onSaveClick` reads the widgets and fields into one `saveProfile` call. The
 * result comes back through the `SaveProfileCallback` overrides, which either finish the screen or
 * show an error and re-enable the save item.
 */
package com.brarator.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.toBitmap
import com.google.android.libraries.places.widget.Autocomplete
import com.brarator.R
import com.brarator.fragment.DatePickerFragment
import com.brarator.misc.Country
import com.brarator.misc.Ethnicity
import com.brarator.misc.Interest
import com.brarator.misc.Language
import com.brarator.misc.Profile
import com.brarator.misc.ProfileUpdateEvent
import com.brarator.misc.Sex
import com.brarator.misc.Status
import com.brarator.misc.age
import com.brarator.misc.byteArrayToBitmap
import com.brarator.misc.extractThumbnail
import com.brarator.misc.formatDate
import com.brarator.misc.formatPlace
import com.brarator.misc.isValidEmail
import com.brarator.misc.isValidUsername
import com.brarator.misc.openGallery
import com.brarator.misc.openPlacePicker
import com.brarator.misc.registerData
import com.brarator.misc.showSnackBar
import com.brarator.parse.SaveProfileCallback
import com.brarator.parse.current
import com.brarator.parse.saveProfile
import kotlinx.android.synthetic.main.activity_profile.*
import org.greenrobot.eventbus.EventBus
import java.util.Date

/**
 * The activity is its own listener for clicks, checked changes, picked dates and save results, so
 * each handler below tells its sources apart by view id or request code. The layout is passed to
 * the `AppCompatActivity` constructor, so the synthetic view properties can be used right after
 * `super.onCreate`.
 */
class ProfileActivity : AppCompatActivity(R.layout.activity_profile), SaveProfileCallback, View.OnClickListener, CompoundButton.OnCheckedChangeListener, DatePickerFragment.DatePickerFragmentListener {
    companion object {
        /**
         * Request code for the place picker; `onActivityResult` matches it to read the returned
         * place.
         */
        const val REQUEST_PLACE = 0
        /**
         * Request code for the gallery; it must differ from `REQUEST_PLACE` because both results
         * arrive in the same `onActivityResult` switch.
         */
        private const val REQUEST_GALLERY = 1
    }

    /**
     * This is the toolbar's save item, captured when it is first tapped. `enableMenuItem`
     * dereferences it, which works only because every caller runs after `onSaveClick` has been
     * reached through that tap.
     */
    private lateinit var menuItem: MenuItem
    /**
     * These five place fields are set together from `current` in `onCreate` or from a picked
     * `Place`, and are cleared together by `onAddressRightIconClick`. `onSaveClick` forwards them
     * to `saveProfile` unchanged, so null means no place.
     */
    private var placeId: String? = null
    private var placeName: String? = null
    private var placeAddress: String? = null
    /**
     * Latitude and longitude can be null even when a place id is set, because a picked place's
     * `latLng` is nullable.
     */
    private var placeLatitude: Double? = null
    private var placeLongitude: Double? = null
    /**
     * The chosen birth date, with its time of day removed by `onDateSet`. It is null when no date
     * has been chosen; a null date also makes the age passed to `saveProfile` null.
     */
    private var birthDate: Date? = null
    /**
     * Each list holds enum constant names (`Language`, `Profile` or `Interest`) for the checked
     * chips. It is null rather than empty when nothing is checked, and is created on the first
     * check by the `handle*ChipClick` methods.
     */
    private var languages: MutableList<String>? = null
    private var profiles: MutableList<String>? = null
    private var interests: MutableList<String>? = null
    /**
     * Only a gallery result sets this to true. `onSaveClick` reads it to choose between the
     * unchanged-avatar value and a fresh thumbnail of the displayed image.
     */
    private var avatarChanged = false

    /**
     * The order inside matters. Views are populated from `current` first, and listeners are
     * registered afterwards, so that setting chips, text and seek bars here does not run the
     * change handlers. Those handlers would otherwise add duplicate names to the lists, or clear
     * error states and icons too early.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The close icon just finishes the activity. Nothing is saved, and `onDestroy` still runs
        // `revert` on `current`.
        layout_app_bar_tb_header.setTitle(R.string.title_profile)
        layout_app_bar_tb_header.setNavigationIcon(R.drawable.ic_window_close)
        layout_app_bar_tb_header.setNavigationOnClickListener { finish() }
        layout_app_bar_tb_header.inflateMenu(R.menu.menu_profile)
        // Only the save item is handled; returning false for other ids lets them fall through to
        // default handling.
        layout_app_bar_tb_header.setOnMenuItemClickListener {
            when(it.itemId) {
                R.id.menu_item_save -> {
                    // The tapped item is stored before the save starts, so that `enableMenuItem`
                    // can disable it during the request and re-enable it from any callback.
                    menuItem = it
                    onSaveClick()
                    true
                }
                else -> false
            }
        }

        // Username and email are filled without a `has` check, unlike the optional fields below.
        // `onSaveClick` also treats these two as required.
        activity_profile_et_username.setText(current!!.username)
        activity_profile_et_email.setText(current!!.email)

        // Each optional field is filled only when its `has` flag is set, so an unset value leaves
        // the field blank instead of showing a null.
        if(current!!.hasName) activity_profile_et_name.setText(current!!.name)
        if(current!!.hasBio) activity_profile_et_bio.setText(current!!.bio)
        if(current!!.hasEducation) activity_profile_et_education.setText(current!!.education)
        if(current!!.hasProfession) activity_profile_et_profession.setText(current!!.profession)
        if(current!!.hasPhone) activity_profile_et_phone.setText(current!!.phone)
        if(current!!.hasWeb) activity_profile_et_web.setText(current!!.web)
        if(current!!.hasLinkedin) activity_profile_et_linkedin.setText(current!!.linkedin)
        if(current!!.hasFacebook) activity_profile_et_facebook.setText(current!!.facebook)
        if(current!!.hasYoutube) activity_profile_et_youtube.setText(current!!.youtube)
        if(current!!.hasTwitter) activity_profile_et_twitter.setText(current!!.twitter)
        if(current!!.hasSnapchat) activity_profile_et_snapchat.setText(current!!.snapchat)
        if(current!!.hasTiktok) activity_profile_et_tiktok.setText(current!!.tiktok)
        if(current!!.hasInstagram) activity_profile_et_instagram.setText(current!!.instagram)

        // A stored address restores the place id, name and address fields as well as the displayed
        // text, so that saving without touching the address sends the same place back.
        if(current!!.hasAddress) {
            current!!.address!!.let { address ->
                placeId = current!!.placeId
                placeName = current!!.placeName
                placeAddress = current!!.placeAddress
                activity_profile_et_address.setText(address.formatPlace())
                activity_profile_til_address.setEndIconOnClickListener(this@ProfileActivity)
            }
        }
        // Coordinates come from a separate location value. An address without a location therefore
        // leaves the latitude and longitude null.
        if(current!!.hasLocation) {
            current!!.location!!.let { location ->
                placeLatitude = location.latitude
                placeLongitude = location.longitude
            }
        }

        // The stored date is kept in `birthDate` so that saving unchanged resends it; the text
        // field only shows the formatted form.
        if(current!!.hasBornAt) {
            birthDate = current!!.bornAt
            activity_profile_et_birth_date.setText(birthDate?.formatDate())
            activity_profile_til_birth_date.setEndIconOnClickListener(this@ProfileActivity)
        }

        if(current!!.hasLanguages) {
            current!!.languagesList.let { value ->
                languages = value?.toMutableList()
                // Each stored name goes through `Language.valueOf` and then its index in
                // `values()`, which is its declaration order. That index picks the chip: for
                // example, index 4 checks the french chip. `handleLanguageChipClick` uses the same
                // indices in reverse, so the enum order and both tables must agree. A name that is
                // not a constant makes `valueOf` throw.
                value!!.forEach { language ->
                    when(Language.values().indexOf(Language.valueOf(language))) {
                        0 -> activity_profile_chip_arabic.isChecked = true
                        1 -> activity_profile_chip_chinese.isChecked = true
                        2 -> activity_profile_chip_dutch.isChecked = true
                        3 -> activity_profile_chip_english.isChecked = true
                        4 -> activity_profile_chip_french.isChecked = true
                        5 -> activity_profile_chip_german.isChecked = true
                        6 -> activity_profile_chip_greek.isChecked = true
                        7 -> activity_profile_chip_hindi.isChecked = true
                        8 -> activity_profile_chip_japanese.isChecked = true
                        9 -> activity_profile_chip_korean.isChecked = true
                        10 -> activity_profile_chip_portuguese.isChecked = true
                        11 -> activity_profile_chip_russian.isChecked = true
                        12 -> activity_profile_chip_spanish.isChecked = true
                        13 -> activity_profile_chip_turkish.isChecked = true
                    }
                }
            }
        }
        // Same scheme as languages: the index of the `Profile` constant selects the chip, and must
        // match the indices that `onCheckedChanged` passes to `handleProfileChipClick` (0 for
        // model up to 15 for athlete).
        if(current!!.hasProfiles) {
            current!!.profilesList.let { value ->
                profiles = value?.toMutableList()
                value!!.forEach { profile ->
                    when(Profile.values().indexOf(Profile.valueOf(profile))) {
                        0 -> activity_profile_chip_model.isChecked = true
                        1 -> activity_profile_chip_actor.isChecked = true
                        2 -> activity_profile_chip_comedian.isChecked = true
                        3 -> activity_profile_chip_dancer.isChecked = true
                        4 -> activity_profile_chip_singer.isChecked = true
                        5 -> activity_profile_chip_musician.isChecked = true
                        6 -> activity_profile_chip_artist.isChecked = true
                        7 -> activity_profile_chip_stylist.isChecked = true
                        8 -> activity_profile_chip_influencer.isChecked = true
                        9 -> activity_profile_chip_photographer.isChecked = true
                        10 -> activity_profile_chip_videographer.isChecked = true
                        11 -> activity_profile_chip_author.isChecked = true
                        12 -> activity_profile_chip_makeup_artist.isChecked = true
                        13 -> activity_profile_chip_hairdresser.isChecked = true
                        14 -> activity_profile_chip_coach.isChecked = true
                        15 -> activity_profile_chip_athlete.isChecked = true
                    }
                }
            }
        }
        // Same scheme for interests: indices 0 to 30 of `Interest.values()` must line up with both
        // this table and the numbers `onCheckedChanged` passes to `handleInterestChipClick`.
        if(current!!.hasInterests) {
            current!!.interestsList.let { value ->
                interests = value?.toMutableList()
                value!!.forEach { interest ->
                    when(Interest.values().indexOf(Interest.valueOf(interest))) {
                        0 -> activity_profile_chip_beauty.isChecked = true
                        1 -> activity_profile_chip_boudoir.isChecked = true
                        2 -> activity_profile_chip_body.isChecked = true
                        3 -> activity_profile_chip_commercial.isChecked = true
                        4 -> activity_profile_chip_cosplay.isChecked = true
                        5 -> activity_profile_chip_dance.isChecked = true
                        6 -> activity_profile_chip_details.isChecked = true
                        7 -> activity_profile_chip_drawings.isChecked = true
                        8 -> activity_profile_chip_duo.isChecked = true
                        9 -> activity_profile_chip_erotic.isChecked = true
                        10 -> activity_profile_chip_fashion.isChecked = true
                        11 -> activity_profile_chip_fitness.isChecked = true
                        12 -> activity_profile_chip_glamour.isChecked = true
                        13 -> activity_profile_chip_indoor.isChecked = true
                        14 -> activity_profile_chip_lifestyle.isChecked = true
                        15 -> activity_profile_chip_lingerie.isChecked = true
                        16 -> activity_profile_chip_magazine.isChecked = true
                        17 -> activity_profile_chip_modeling.isChecked = true
                        18 -> activity_profile_chip_nude.isChecked = true
                        19 -> activity_profile_chip_outdoor.isChecked = true
                        20 -> activity_profile_chip_paint.isChecked = true
                        21 -> activity_profile_chip_pin_up.isChecked = true
                        22 -> activity_profile_chip_polaroid.isChecked = true
                        23 -> activity_profile_chip_portrait.isChecked = true
                        24 -> activity_profile_chip_portfolio.isChecked = true
                        25 -> activity_profile_chip_runway.isChecked = true
                        26 -> activity_profile_chip_studio.isChecked = true
                        27 -> activity_profile_chip_swimwear.isChecked = true
                        28 -> activity_profile_chip_topless.isChecked = true
                        29 -> activity_profile_chip_underwear.isChecked = true
                        30 -> activity_profile_chip_video_clip.isChecked = true
                    }
                }
            }
        }

        // The stored picture bytes are decoded into the avatar view, and the placeholder is
        // hidden. `avatarChanged` stays false, so saving without picking a new image sends the
        // unchanged-avatar value, not a re-encoded copy.
        if(current!!.hasPicture) {
            activity_profile_iv_avatar.setImageBitmap(byteArrayToBitmap(current!!.picture!!))
            activity_profile_iv_placeholder.visibility = View.GONE
            activity_profile_iv_avatar.visibility = View.VISIBLE
        }

        // Spinner position 0 is left for no answer. Position 1 means willing and 2 means not
        // willing, which is the same mapping `onSaveClick` reads back.
        if(current!!.hasIsWillingToTravel) {
            current!!.isWillingToTravel!!.let { isWillingToTravel ->
                activity_profile_sp_travel.setSelection(if(isWillingToTravel) 1 else 2)
            }
        }
        // Enum-to-position tables start at 1 because position 0 is the no-selection entry.
        // `onSaveClick` holds the inverse table, so Male maps to 1 here and 1 maps back to Male
        // there.
        if(current!!.hasSex) {
            current!!.sex!!.let { sex ->
                activity_profile_sp_sex.setSelection(when(Sex.valueOf(sex)) {
                    Sex.Male -> 1
                    Sex.Female -> 2
                    Sex.Transgender -> 3
                })
            }
        }
        // A country's position here must equal the position that `onSaveClick` turns back into the
        // same constant. For example, Afghanistan is 1 in both tables, and position 0 leaves
        // nationality null. Adding a country means updating both tables and the spinner entries in
        // the same order.
        if(current!!.hasNationality) {
            current!!.nationality!!.let { nationality ->
                activity_profile_sp_nationality.setSelection(when(Country.valueOf(nationality)) {
                    Country.Afghanistan -> 1
                    Country.Albania -> 2
                    Country.Algeria -> 3
                    Country.AmericanSamoa -> 4
                    Country.Andorra -> 5
                    Country.Angola -> 6
                    Country.Anguilla -> 7
                    Country.Antarctica -> 8
                    Country.AntiguaAndBarbuda -> 9
                    Country.Argentina -> 10
                    Country.Armenia -> 11
                    Country.Aruba -> 12
                    Country.Australia -> 13
                    Country.Austria -> 14
                    Country.Azerbaijan -> 15
                    Country.Bahamas -> 16
                    Country.Bahrain -> 17
                    Country.Bangladesh -> 18
                    Country.Barbados -> 19
                    Country.Belarus -> 20
                    Country.Belgium -> 21
                    Country.Belize -> 22
                    Country.Benin -> 23
                    Country.Bermuda -> 24
                    Country.Bhutan -> 25
                    Country.Bolivia -> 26
                    Country.BosniaAndHerzegovina -> 27
                    Country.Botswana -> 28
                    Country.Brazil -> 29
                    Country.BritishIndianOceanTerritory -> 30
                    Country.BritishVirginIslands -> 31
                    Country.Brunei -> 32
                    Country.Bulgaria -> 33
                    Country.BurkinaFaso -> 34
                    Country.Burundi -> 35
                    Country.Cambodia -> 36
                    Country.Cameroon -> 37
                    Country.Canada -> 38
                    Country.CapeVerde -> 39
                    Country.CaymanIslands -> 40
                    Country.CentralAfricanRepublic -> 41
                    Country.Chad -> 42
                    Country.Chile -> 43
                    Country.China -> 44
                    Country.ChristmasIsland -> 45
                    Country.CocosIslands -> 46
                    Country.Colombia -> 47
                    Country.Comoros -> 48
                    Country.CookIslands -> 49
                    Country.CostaRica -> 50
                    Country.Croatia -> 51
                    Country.Cuba -> 52
                    Country.Curacao -> 53
                    Country.Cyprus -> 54
                    Country.CzechRepublic -> 55
                    Country.DemocraticRepublicOfTheCongo -> 56
                    Country.Denmark -> 57
                    Country.Djibouti -> 58
                    Country.Dominica -> 59
                    Country.DominicanRepublic -> 60
                    Country.EastTimor -> 61
                    Country.Ecuador -> 62
                    Country.Egypt -> 63
                    Country.ElSalvador -> 64
                    Country.EquatorialGuinea -> 65
                    Country.Eritrea -> 66
                    Country.Estonia -> 67
                    Country.Ethiopia -> 68
                    Country.FalklandIslands -> 69
                    Country.FaroeIslands -> 70
                    Country.Fiji -> 71
                    Country.Finland -> 72
                    Country.France -> 73
                    Country.FrenchPolynesia -> 74
                    Country.Gabon -> 75
                    Country.Gambia -> 76
                    Country.Georgia -> 77
                    Country.Germany -> 78
                    Country.Ghana -> 79
                    Country.Gibraltar -> 80
                    Country.Greece -> 81
                    Country.Greenland -> 82
                    Country.Grenada -> 83
                    Country.Guam -> 84
                    Country.Guatemala -> 85
                    Country.Guernsey -> 86
                    Country.Guinea -> 87
                    Country.GuineaBissau -> 88
                    Country.Guyana -> 89
                    Country.Haiti -> 90
                    Country.Honduras -> 91
                    Country.HongKong -> 92
                    Country.Hungary -> 93
                    Country.Iceland -> 94
                    Country.India -> 95
                    Country.Indonesia -> 96
                    Country.Iran -> 97
                    Country.Iraq -> 98
                    Country.Ireland -> 99
                    Country.IsleOfMan -> 100
                    Country.Israel -> 101
                    Country.Italy -> 102
                    Country.IvoryCoast -> 103
                    Country.Jamaica -> 104
                    Country.Japan -> 105
                    Country.Jersey -> 106
                    Country.Jordan -> 107
                    Country.Kazakhstan -> 108
                    Country.Kenya -> 109
                    Country.Kiribati -> 110
                    Country.Kosovo -> 111
                    Country.Kuwait -> 112
                    Country.Kyrgyzstan -> 113
                    Country.Laos -> 114
                    Country.Latvia -> 115
                    Country.Lebanon -> 116
                    Country.Lesotho -> 117
                    Country.Liberia -> 118
                    Country.Libya -> 119
                    Country.Liechtenstein -> 120
                    Country.Lithuania -> 121
                    Country.Luxembourg -> 122
                    Country.Macau -> 123
                    Country.Macedonia -> 124
                    Country.Madagascar -> 125
                    Country.Malawi -> 126
                    Country.Malaysia -> 127
                    Country.Maldives -> 128
                    Country.Mali -> 129
                    Country.Malta -> 130
                    Country.MarshallIslands -> 131
                    Country.Mauritania -> 132
                    Country.Mauritius -> 133
                    Country.Mayotte -> 134
                    Country.Mexico -> 135
                    Country.Micronesia -> 136
                    Country.Moldova -> 137
                    Country.Monaco -> 138
                    Country.Mongolia -> 139
                    Country.Montenegro -> 140
                    Country.Montserrat -> 141
                    Country.Morocco -> 142
                    Country.Mozambique -> 143
                    Country.Myanmar -> 144
                    Country.Namibia -> 145
                    Country.Nauru -> 146
                    Country.Nepal -> 147
                    Country.Netherlands -> 148
                    Country.NetherlandsAntilles -> 149
                    Country.NewCaledonia -> 150
                    Country.NewZealand -> 151
                    Country.Nicaragua -> 152
                    Country.Niger -> 153
                    Country.Nigeria -> 154
                    Country.Niue -> 155
                    Country.NorthKorea -> 156
                    Country.NorthernMarianaIslands -> 157
                    Country.Norway -> 158
                    Country.Oman -> 159
                    Country.Pakistan -> 160
                    Country.Palau -> 161
                    Country.Palestine -> 162
                    Country.Panama -> 163
                    Country.PapuaNewGuinea -> 164
                    Country.Paraguay -> 165
                    Country.Peru -> 166
                    Country.Philippines -> 167
                    Country.Pitcairn -> 168
                    Country.Poland -> 169
                    Country.Portugal -> 170
                    Country.PuertoRico -> 171
                    Country.Qatar -> 172
                    Country.RepublicOfTheCongo -> 173
                    Country.Reunion -> 174
                    Country.Romania -> 175
                    Country.Russia -> 176
                    Country.Rwanda -> 177
                    Country.SaintBarthelemy -> 178
                    Country.SaintHelena -> 179
                    Country.SaintKittsAndNevis -> 180
                    Country.SaintLucia -> 181
                    Country.SaintMartin -> 182
                    Country.SaintPierreAndMiquelon -> 183
                    Country.SaintVincentAndTheGrenadines -> 184
                    Country.Samoa -> 185
                    Country.SanMarino -> 186
                    Country.SaoTomeAndPrincipe -> 187
                    Country.SaudiArabia -> 188
                    Country.Senegal -> 189
                    Country.Serbia -> 190
                    Country.Seychelles -> 191
                    Country.SierraLeone -> 192
                    Country.Singapore -> 193
                    Country.SintMaarten -> 194
                    Country.Slovakia -> 195
                    Country.Slovenia -> 196
                    Country.SolomonIslands -> 197
                    Country.Somalia -> 198
                    Country.SouthAfrica -> 199
                    Country.SouthKorea -> 200
                    Country.SouthSudan -> 201
                    Country.Spain -> 202
                    Country.SriLanka -> 203
                    Country.Sudan -> 204
                    Country.Suriname -> 205
                    Country.SvalbardAndJanMayen -> 206
                    Country.Swaziland -> 207
                    Country.Sweden -> 208
                    Country.Switzerland -> 209
                    Country.Syria -> 210
                    Country.Taiwan -> 211
                    Country.Tajikistan -> 212
                    Country.Tanzania -> 213
                    Country.Thailand -> 214
                    Country.Togo -> 215
                    Country.Tokelau -> 216
                    Country.Tonga -> 217
                    Country.TrinidadAndTobago -> 218
                    Country.Tunisia -> 219
                    Country.Turkey -> 220
                    Country.Turkmenistan -> 221
                    Country.TurksAndCaicosIslands -> 222
                    Country.Tuvalu -> 223
                    Country.USVirginIslands -> 224
                    Country.Uganda -> 225
                    Country.Ukraine -> 226
                    Country.UnitedArabEmirates -> 227
                    Country.UnitedKingdom -> 228
                    Country.UnitedStates -> 229
                    Country.Uruguay -> 230
                    Country.Uzbekistan -> 231
                    Country.Vanuatu -> 232
                    Country.Vatican -> 233
                    Country.Venezuela -> 234
                    Country.Vietnam -> 235
                    Country.WallisAndFutuna -> 236
                    Country.WesternSahara -> 237
                    Country.Yemen -> 238
                    Country.Zambia -> 239
                    Country.Zimbabwe -> 240
                })
            }
        }
        // Ethnicity uses positions 1 to 17, mirrored by the table in `onSaveClick`; position 0
        // means no ethnicity.
        if(current!!.hasEthnicity) {
            current!!.ethnicity!!.let { ethnicity ->
                activity_profile_sp_ethnicity.setSelection(when(Ethnicity.valueOf(ethnicity)) {
                    Ethnicity.European -> 1
                    Ethnicity.Caucasian -> 2
                    Ethnicity.Indian -> 3
                    Ethnicity.African -> 4
                    Ethnicity.Hispanic -> 5
                    Ethnicity.Latino -> 6
                    Ethnicity.Caribbean -> 7
                    Ethnicity.Mixed -> 8
                    Ethnicity.Asian -> 9
                    Ethnicity.SouthAsian -> 10
                    Ethnicity.EastAsian -> 11
                    Ethnicity.NorthAfrican -> 12
                    Ethnicity.MiddleEastern -> 13
                    Ethnicity.NativeAmerican -> 14
                    Ethnicity.AfricanAmerican -> 15
                    Ethnicity.Scandinavian -> 16
                    Ethnicity.Other -> 17
                })
            }
        }
        // Status uses positions 1 to 7, mirrored in `onSaveClick`; position 0 means no status.
        if(current!!.hasStatus) {
            current!!.status!!.let { status ->
                activity_profile_sp_status.setSelection(when(Status.valueOf(status)) {
                    Status.Single -> 1
                    Status.Married -> 2
                    Status.Engaged -> 3
                    Status.Relationship -> 4
                    Status.Divorced -> 5
                    Status.Separated -> 6
                    Status.Widowed -> 7
                })
            }
        }

        // The checkbox's label text is shown only while it is checked. This applies the checked
        // state here, and `onCheckedChanged` keeps it in step after the listener is attached.
        if(current!!.isPublishingAuthorized) {
            activity_profile_check_box_instagram.isChecked = true
            activity_profile_check_box_instagram.text = getString(R.string.text_check_box_instagram)
        }
        // The labels are set by hand because the seek bar listeners are attached later, so setting
        // `progress` below does not update the labels.
        activity_profile_tv_height.text = String.format(getString(R.string.placeholder_height), current!!.height)
        activity_profile_tv_weight.text = String.format(getString(R.string.placeholder_weight), current!!.weight)
        // The seek bar progress itself is what `onSaveClick` sends as height and weight, so the
        // stored values survive an unchanged save.
        activity_profile_seek_bar_height.progress = current!!.height
        activity_profile_seek_bar_weight.progress = current!!.weight

        // These three views share `onClick`, which tells them apart by id.
        activity_profile_fab_camera.setOnClickListener(this@ProfileActivity)
        activity_profile_et_birth_date.setOnClickListener(this@ProfileActivity)
        activity_profile_et_address.setOnClickListener(this@ProfileActivity)

        // This is attached after the checked state was restored above, so the restore did not
        // trigger the label logic.
        activity_profile_check_box_instagram.setOnCheckedChangeListener(this@ProfileActivity)
        // These lambdas replace any end-icon listener set earlier in `onCreate`, so the end icons
        // always clear through the right-icon handlers.
        activity_profile_til_birth_date.setEndIconOnClickListener { onBirthDateRightIconClick() }
        activity_profile_til_address.setEndIconOnClickListener { onAddressRightIconClick() }
        // The username and email watchers remove a shown error as soon as the text changes. The
        // error then disappears on the next edit, rather than waiting for the next save attempt.
        activity_profile_et_username.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                if(activity_profile_til_username.isErrorEnabled) activity_profile_til_username.isErrorEnabled = false
            }
        })
        activity_profile_et_email.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                if(activity_profile_til_email.isErrorEnabled) activity_profile_til_email.isErrorEnabled = false
            }
        })
        // The birth date field is changed only by the code, from `onDateSet` or a clear. The
        // watcher therefore drops a future-date error whenever a new date is set.
        activity_profile_et_birth_date.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                if(activity_profile_til_birth_date.isErrorEnabled) activity_profile_til_birth_date.isErrorEnabled = false
            }
            override fun afterTextChanged(editable: Editable?) {}
        })

        // The chip listeners are registered only now, after all stored chips were checked, so the
        // lists taken from `current` are not added to a second time.
        activity_profile_chip_arabic.setOnCheckedChangeListener(this)
        activity_profile_chip_french.setOnCheckedChangeListener(this)
        activity_profile_chip_english.setOnCheckedChangeListener(this)
        activity_profile_chip_spanish.setOnCheckedChangeListener(this)
        activity_profile_chip_portuguese.setOnCheckedChangeListener(this)
        activity_profile_chip_german.setOnCheckedChangeListener(this)
        activity_profile_chip_dutch.setOnCheckedChangeListener(this)
        activity_profile_chip_chinese.setOnCheckedChangeListener(this)
        activity_profile_chip_hindi.setOnCheckedChangeListener(this)
        activity_profile_chip_russian.setOnCheckedChangeListener(this)
        activity_profile_chip_turkish.setOnCheckedChangeListener(this)
        activity_profile_chip_greek.setOnCheckedChangeListener(this)
        activity_profile_chip_japanese.setOnCheckedChangeListener(this)
        activity_profile_chip_korean.setOnCheckedChangeListener(this)

        activity_profile_chip_model.setOnCheckedChangeListener(this)
        activity_profile_chip_actor.setOnCheckedChangeListener(this)
        activity_profile_chip_comedian.setOnCheckedChangeListener(this)
        activity_profile_chip_dancer.setOnCheckedChangeListener(this)
        activity_profile_chip_singer.setOnCheckedChangeListener(this)
        activity_profile_chip_musician.setOnCheckedChangeListener(this)
        activity_profile_chip_artist.setOnCheckedChangeListener(this)
        activity_profile_chip_stylist.setOnCheckedChangeListener(this)
        activity_profile_chip_influencer.setOnCheckedChangeListener(this)
        activity_profile_chip_photographer.setOnCheckedChangeListener(this)
        activity_profile_chip_videographer.setOnCheckedChangeListener(this)
        activity_profile_chip_author.setOnCheckedChangeListener(this)
        activity_profile_chip_makeup_artist.setOnCheckedChangeListener(this)
        activity_profile_chip_hairdresser.setOnCheckedChangeListener(this)
        activity_profile_chip_coach.setOnCheckedChangeListener(this)
        activity_profile_chip_athlete.setOnCheckedChangeListener(this)

        activity_profile_chip_beauty.setOnCheckedChangeListener(this)
        activity_profile_chip_boudoir.setOnCheckedChangeListener(this)
        activity_profile_chip_body.setOnCheckedChangeListener(this)
        activity_profile_chip_commercial.setOnCheckedChangeListener(this)
        activity_profile_chip_cosplay.setOnCheckedChangeListener(this)
        activity_profile_chip_dance.setOnCheckedChangeListener(this)
        activity_profile_chip_details.setOnCheckedChangeListener(this)
        activity_profile_chip_drawings.setOnCheckedChangeListener(this)
        activity_profile_chip_duo.setOnCheckedChangeListener(this)
        activity_profile_chip_erotic.setOnCheckedChangeListener(this)
        activity_profile_chip_fashion.setOnCheckedChangeListener(this)
        activity_profile_chip_fitness.setOnCheckedChangeListener(this)
        activity_profile_chip_glamour.setOnCheckedChangeListener(this)
        activity_profile_chip_indoor.setOnCheckedChangeListener(this)
        activity_profile_chip_lifestyle.setOnCheckedChangeListener(this)
        activity_profile_chip_lingerie.setOnCheckedChangeListener(this)
        activity_profile_chip_magazine.setOnCheckedChangeListener(this)
        activity_profile_chip_modeling.setOnCheckedChangeListener(this)
        activity_profile_chip_nude.setOnCheckedChangeListener(this)
        activity_profile_chip_outdoor.setOnCheckedChangeListener(this)
        activity_profile_chip_paint.setOnCheckedChangeListener(this)
        activity_profile_chip_pin_up.setOnCheckedChangeListener(this)
        activity_profile_chip_polaroid.setOnCheckedChangeListener(this)
        activity_profile_chip_portrait.setOnCheckedChangeListener(this)
        activity_profile_chip_portfolio.setOnCheckedChangeListener(this)
        activity_profile_chip_runway.setOnCheckedChangeListener(this)
        activity_profile_chip_studio.setOnCheckedChangeListener(this)
        activity_profile_chip_swimwear.setOnCheckedChangeListener(this)
        activity_profile_chip_topless.setOnCheckedChangeListener(this)
        activity_profile_chip_underwear.setOnCheckedChangeListener(this)
        activity_profile_chip_video_clip.setOnCheckedChangeListener(this)

        // Both seek bars only refresh their labels; their values are read directly from `progress`
        // at save time.
        activity_profile_seek_bar_height.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { activity_profile_tv_height.text = String.format(getString(R.string.placeholder_height), progress) }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        activity_profile_seek_bar_weight.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { activity_profile_tv_weight.text = String.format(getString(R.string.placeholder_weight), progress) }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * `revert` on `current` runs on every exit, whether after a successful save, on close, or when
     * the activity is destroyed in the background.
     */
    override fun onDestroy() {
        super.onDestroy()
        current!!.revert()
    }

    /**
     * Both pickers return here. Anything other than `RESULT_OK`, such as a cancel, leaves the form
     * and fields untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_PLACE -> {
                    // `data!!` relies on a successful Places autocomplete result always carrying
                    // its intent; the `Place` is then read out of it.
                    val place = Autocomplete.getPlaceFromIntent(data!!)
                    activity_profile_et_address.setText(place.formatPlace())
                    // A picked address gets the clear icon, which resets all five place fields
                    // through `onAddressRightIconClick`.
                    activity_profile_til_address.setEndIconOnClickListener { onAddressRightIconClick() }
                    placeId = place.id
                    placeName = place.name
                    placeAddress = place.address
                    // When the place has no `latLng`, both coordinates become null while the id,
                    // name and address are still kept.
                    placeLatitude = place.latLng?.latitude
                    placeLongitude = place.latLng?.longitude
                }
                // Only the displayed image changes here. The bytes for saving are produced later
                // in `onSaveClick`, from the view's drawable.
                REQUEST_GALLERY -> {
                    // Setting this flag makes `onSaveClick` send a thumbnail of whatever the
                    // avatar view then shows.
                    avatarChanged = true
                    activity_profile_iv_avatar.setImageURI(data?.data)
                    activity_profile_iv_avatar.visibility = View.VISIBLE
                    activity_profile_iv_placeholder.visibility = View.GONE
                }
            }
        }
    }

    /**
     * A null view or an unknown id does nothing. The birth date and address fields open pickers
     * instead of taking typed input.
     */
    override fun onClick(view: View?) {
        when(view?.id) {
            // Passing `this` lets the picker report back through `onDateSet`.
            activity_profile_et_birth_date.id -> DatePickerFragment.newInstance(this).show(supportFragmentManager, null)
            activity_profile_et_address.id -> openPlacePicker(this, REQUEST_PLACE)
            activity_profile_fab_camera.id -> openGallery(this, REQUEST_GALLERY)
        }
    }

    /**
     * `button` is null-checked in the `when`; inside a matching branch `button.isChecked` is the
     * same as `isChecked`.
     */
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        when(button?.id) {
            // Clearing the text when unchecked leaves the box without a label; the label is shown
            // only in the checked state.
            activity_profile_check_box_instagram.id -> activity_profile_check_box_instagram.text = if(isChecked) getString(R.string.text_check_box_instagram) else null
            // The number passed is the chip's index into `Language.values()`, and it must match
            // the table in `onCreate`. For example, French is 4 in both.
            activity_profile_chip_arabic.id -> handleLanguageChipClick(0, button.isChecked)
            activity_profile_chip_chinese.id -> handleLanguageChipClick(1, button.isChecked)
            activity_profile_chip_dutch.id -> handleLanguageChipClick(2, button.isChecked)
            activity_profile_chip_english.id -> handleLanguageChipClick(3, button.isChecked)
            activity_profile_chip_french.id -> handleLanguageChipClick(4, button.isChecked)
            activity_profile_chip_german.id -> handleLanguageChipClick(5, button.isChecked)
            activity_profile_chip_greek.id -> handleLanguageChipClick(6, button.isChecked)
            activity_profile_chip_hindi.id -> handleLanguageChipClick(7, button.isChecked)
            activity_profile_chip_japanese.id -> handleLanguageChipClick(8, button.isChecked)
            activity_profile_chip_korean.id -> handleLanguageChipClick(9, button.isChecked)
            activity_profile_chip_portuguese.id -> handleLanguageChipClick(10, button.isChecked)
            activity_profile_chip_russian.id -> handleLanguageChipClick(11, button.isChecked)
            activity_profile_chip_spanish.id -> handleLanguageChipClick(12, button.isChecked)
            activity_profile_chip_turkish.id -> handleLanguageChipClick(13, button.isChecked)

            activity_profile_chip_model.id -> handleProfileChipClick(0, button.isChecked)
            activity_profile_chip_actor.id -> handleProfileChipClick(1, button.isChecked)
            activity_profile_chip_comedian.id -> handleProfileChipClick(2, button.isChecked)
            activity_profile_chip_dancer.id -> handleProfileChipClick(3, button.isChecked)
            activity_profile_chip_singer.id -> handleProfileChipClick(4, button.isChecked)
            activity_profile_chip_musician.id -> handleProfileChipClick(5, button.isChecked)
            activity_profile_chip_artist.id -> handleProfileChipClick(6, button.isChecked)
            activity_profile_chip_stylist.id -> handleProfileChipClick(7, button.isChecked)
            activity_profile_chip_influencer.id -> handleProfileChipClick(8, button.isChecked)
            activity_profile_chip_photographer.id -> handleProfileChipClick(9, button.isChecked)
            activity_profile_chip_videographer.id -> handleProfileChipClick(10, button.isChecked)
            activity_profile_chip_author.id -> handleProfileChipClick(11, button.isChecked)
            activity_profile_chip_makeup_artist.id -> handleProfileChipClick(12, button.isChecked)
            activity_profile_chip_hairdresser.id -> handleProfileChipClick(13, button.isChecked)
            activity_profile_chip_coach.id -> handleProfileChipClick(14, button.isChecked)
            activity_profile_chip_athlete.id -> handleProfileChipClick(15, button.isChecked)

            activity_profile_chip_beauty.id -> handleInterestChipClick(0, button.isChecked)
            activity_profile_chip_boudoir.id -> handleInterestChipClick(1, button.isChecked)
            activity_profile_chip_body.id -> handleInterestChipClick(2, button.isChecked)
            activity_profile_chip_commercial.id -> handleInterestChipClick(3, button.isChecked)
            activity_profile_chip_cosplay.id -> handleInterestChipClick(4, button.isChecked)
            activity_profile_chip_dance.id -> handleInterestChipClick(5, button.isChecked)
            activity_profile_chip_details.id -> handleInterestChipClick(6, button.isChecked)
            activity_profile_chip_drawings.id -> handleInterestChipClick(7, button.isChecked)
            activity_profile_chip_duo.id -> handleInterestChipClick(8, button.isChecked)
            activity_profile_chip_erotic.id -> handleInterestChipClick(9, button.isChecked)
            activity_profile_chip_fashion.id -> handleInterestChipClick(10, button.isChecked)
            activity_profile_chip_fitness.id -> handleInterestChipClick(11, button.isChecked)
            activity_profile_chip_glamour.id -> handleInterestChipClick(12, button.isChecked)
            activity_profile_chip_indoor.id -> handleInterestChipClick(13, button.isChecked)
            activity_profile_chip_lifestyle.id -> handleInterestChipClick(14, button.isChecked)
            activity_profile_chip_lingerie.id -> handleInterestChipClick(15, button.isChecked)
            activity_profile_chip_magazine.id -> handleInterestChipClick(16, button.isChecked)
            activity_profile_chip_modeling.id -> handleInterestChipClick(17, button.isChecked)
            activity_profile_chip_nude.id -> handleInterestChipClick(18, button.isChecked)
            activity_profile_chip_outdoor.id -> handleInterestChipClick(19, button.isChecked)
            activity_profile_chip_paint.id -> handleInterestChipClick(20, button.isChecked)
            activity_profile_chip_pin_up.id -> handleInterestChipClick(21, button.isChecked)
            activity_profile_chip_polaroid.id -> handleInterestChipClick(22, button.isChecked)
            activity_profile_chip_portrait.id -> handleInterestChipClick(23, button.isChecked)
            activity_profile_chip_portfolio.id -> handleInterestChipClick(24, button.isChecked)
            activity_profile_chip_runway.id -> handleInterestChipClick(25, button.isChecked)
            activity_profile_chip_studio.id -> handleInterestChipClick(26, button.isChecked)
            activity_profile_chip_swimwear.id -> handleInterestChipClick(27, button.isChecked)
            activity_profile_chip_topless.id -> handleInterestChipClick(28, button.isChecked)
            activity_profile_chip_underwear.id -> handleInterestChipClick(29, button.isChecked)
            activity_profile_chip_video_clip.id -> handleInterestChipClick(30, button.isChecked)
        }
    }

    /**
     * `DatePickerFragment` calls this with the picked date, because `onClick` passed this activity
     * to `newInstance`.
     */
    override fun onDateSet(date: Date) {
        // Keep only the calendar day, dropping the time of day
        birthDate = Date(date.year, date.month, date.date, 0, 0, 0)
        // The field shows the formatted date, and its watcher removes any future-date error. A
        // date in the future is still kept, and it is rejected only when saving.
        activity_profile_et_birth_date.setText(birthDate?.formatDate())
        // Once a date exists, the end icon clears it through `onBirthDateRightIconClick`.
        activity_profile_til_birth_date.setEndIconOnClickListener { onBirthDateRightIconClick() }
    }

    /**
     * This is the only path that closes the screen after a save. It passes `current` to
     * `registerData`, notifies subscribers, then returns `RESULT_OK` to the caller.
     */
    override fun onSaveProfileSuccess() {
        // This runs before the event is posted, so subscribers that react to `ProfileUpdateEvent`
        // see whatever `registerData` did with `current` already done.
        registerData(current!!)
        // A fresh event is posted to the default `EventBus`; it carries no data, so subscribers
        // must read the profile themselves.
        EventBus.getDefault().post(ProfileUpdateEvent())
        enableMenuItem(true)
        // The result is set before `finish` so the calling screen receives `RESULT_OK`.
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Every failure callback follows the same pattern: call `revert` on `current`, re-enable the
     * save item so the user can retry, then report the problem. Field errors go on the matching
     * input layout, which the text watchers remove on the next edit.
     */
    override fun onSaveProfileUsernameMissing() {
        current!!.revert()
        enableMenuItem(true)
        activity_profile_til_username.error = getString(R.string.text_error_username_missing)
    }

    override fun onSaveProfileEmailMissing() {
        current!!.revert()
        enableMenuItem(true)
        activity_profile_til_email.error = getString(R.string.text_error_email_missing)
    }

    override fun onSaveProfileInvalidEmail() {
        current!!.revert()
        enableMenuItem(true)
        activity_profile_til_email.error = getString(R.string.text_error_email_format)
    }

    override fun onSaveProfileUsernameTaken() {
        current!!.revert()
        enableMenuItem(true)
        activity_profile_til_username.error = getString(R.string.text_error_username_taken)
    }

    override fun onSaveProfileEmailTaken() {
        current!!.revert()
        enableMenuItem(true)
        activity_profile_til_email.error = getString(R.string.text_error_email_taken)
    }

    /**
     * Errors that do not belong to one field go to a snackbar on the root content view instead.
     */
    override fun onSaveProfileConnectionProblem() {
        current!!.revert()
        enableMenuItem(true)
        showSnackBar(findViewById(android.R.id.content), R.string.text_error_connection_problem)
    }

    override fun onSaveProfileUnknownProblem() {
        current!!.revert()
        enableMenuItem(true)
        showSnackBar(findViewById(android.R.id.content), R.string.text_error_unknown_problem)
    }

    /**
     * Clearing `birthDate` also makes the age sent by `onSaveClick` null.
     */
    private fun onBirthDateRightIconClick() {
        birthDate = null
        activity_profile_et_birth_date.text = null
    }

    /**
     * All five place fields are cleared together, so a save after clearing sends no place id,
     * name, address or coordinates.
     */
    private fun onAddressRightIconClick() {
        activity_profile_et_address.text = null
        placeId = null
        placeName = null
        placeAddress = null
        placeLatitude = null
        placeLongitude = null
    }

    /**
     * This turns a chip index into a `Language` constant name and keeps `languages` in step with
     * the checked chips. Duplicates are avoided only because checked-change events fire on real
     * changes, and because the stored chips were checked before the listeners existed.
     */
    private fun handleLanguageChipClick(position: Int, isChecked: Boolean) {
        val name = Language.values()[position].name
        if(isChecked) {
            // The list is created on the first check. Unchecking never leaves an empty list
            // behind.
            if(languages == null) languages = mutableListOf(name)
            else languages?.add(name)
        } else {
            languages?.remove(name)
            // An empty list is reset to null so that `saveProfile` receives null. For example,
            // unchecking the only selected language turns `languages` from one name into null, not
            // an empty list.
            if(languages?.size == 0) languages = null
        }
    }

    /**
     * Same add, remove and null-when-empty rules as the language handler, applied to `Profile`
     * names and the `profiles` list.
     */
    private fun handleProfileChipClick(position: Int, isChecked: Boolean) {
        val name = Profile.values()[position].name
        if(isChecked) {
            if(profiles == null) profiles = mutableListOf(name)
            else profiles?.add(name)
        } else {
            profiles?.remove(name)
            if(profiles?.size == 0) profiles = null
        }
    }

    /**
     * Same rules again, for `Interest` names and the `interests` list.
     */
    private fun handleInterestChipClick(position: Int, isChecked: Boolean) {
        val name = Interest.values()[position].name
        if(isChecked) {
            if(interests == null) interests = mutableListOf(name)
            else interests?.add(name)
        } else {
            interests?.remove(name)
            if(interests?.size == 0) interests = null
        }
    }

    /**
     * This reads the whole form, validates the required fields, and then hands everything to
     * `saveProfile` in one call. A validation failure returns early, before the save item is
     * disabled. In that case no callback follows and the user can edit and tap save again.
     */
    private fun onSaveClick() {
        // Every text is trimmed, so whitespace-only input counts as empty. Optional fields then
        // become null through `ifEmpty` when passed to `saveProfile`.
        val username = activity_profile_et_username.text.toString().trim()
        val name = activity_profile_et_name.text.toString().trim()
        val bio = activity_profile_et_bio.text.toString().trim()
        val education = activity_profile_et_education.text.toString().trim()
        val profession = activity_profile_et_profession.text.toString().trim()
        val email = activity_profile_et_email.text.toString().trim()
        val phone = activity_profile_et_phone.text.toString().trim()
        val web = activity_profile_et_web.text.toString().trim()
        val facebook = activity_profile_et_facebook.text.toString().trim()
        val linkedin = activity_profile_et_linkedin.text.toString().trim()
        val youtube = activity_profile_et_youtube.text.toString().trim()
        val twitter = activity_profile_et_twitter.text.toString().trim()
        val snapchat = activity_profile_et_snapchat.text.toString().trim()
        val tiktok = activity_profile_et_tiktok.text.toString().trim()
        val instagram = activity_profile_et_instagram.text.toString().trim()
        // Position 0 or any position beyond the two answers yields null, meaning no answer is
        // sent.
        val isWillingToTravel = when(activity_profile_sp_travel.selectedItemPosition) {
            1 -> true
            2 -> false
            else -> null
        }
        val isPublishingAuthorized = activity_profile_check_box_instagram.isChecked
        // These spinner tables invert the ones in `onCreate`, turning a position back into an enum
        // constant name. Position 0 yields null.
        val sex = when(activity_profile_sp_sex.selectedItemPosition) {
            1 -> Sex.Male.name
            2 -> Sex.Female.name
            3 -> Sex.Transgender.name
            else -> null
        }
        // This is the inverse of the nationality table in `onCreate`. For example, position 229
        // gives `UnitedStates.name` here, and `UnitedStates` was mapped to 229 there.
        val nationality = when(activity_profile_sp_nationality.selectedItemPosition) {
            1 -> Country.Afghanistan.name
            2 -> Country.Albania.name
            3 -> Country.Algeria.name
            4 -> Country.AmericanSamoa.name
            5 -> Country.Andorra.name
            6 -> Country.Angola.name
            7 -> Country.Anguilla.name
            8 -> Country.Antarctica.name
            9 -> Country.AntiguaAndBarbuda.name
            10 -> Country.Argentina.name
            11 -> Country.Armenia.name
            12 -> Country.Aruba.name
            13 -> Country.Australia.name
            14 -> Country.Austria.name
            15 -> Country.Azerbaijan.name
            16 -> Country.Bahamas.name
            17 -> Country.Bahrain.name
            18 -> Country.Bangladesh.name
            19 -> Country.Barbados.name
            20 -> Country.Belarus.name
            21 -> Country.Belgium.name
            22 -> Country.Belize.name
            23 -> Country.Benin.name
            24 -> Country.Bermuda.name
            25 -> Country.Bhutan.name
            26 -> Country.Bolivia.name
            27 -> Country.BosniaAndHerzegovina.name
            28 -> Country.Botswana.name
            29 -> Country.Brazil.name
            30 -> Country.BritishIndianOceanTerritory.name
            31 -> Country.BritishVirginIslands.name
            32 -> Country.Brunei.name
            33 -> Country.Bulgaria.name
            34 -> Country.BurkinaFaso.name
            35 -> Country.Burundi.name
            36 -> Country.Cambodia.name
            37 -> Country.Cameroon.name
            38 -> Country.Canada.name
            39 -> Country.CapeVerde.name
            40 -> Country.CaymanIslands.name
            41 -> Country.CentralAfricanRepublic.name
            42 -> Country.Chad.name
            43 -> Country.Chile.name
            44 -> Country.China.name
            45 -> Country.ChristmasIsland.name
            46 -> Country.CocosIslands.name
            47 -> Country.Colombia.name
            48 -> Country.Comoros.name
            49 -> Country.CookIslands.name
            50 -> Country.CostaRica.name
            51 -> Country.Croatia.name
            52 -> Country.Cuba.name
            53 -> Country.Curacao.name
            54 -> Country.Cyprus.name
            55 -> Country.CzechRepublic.name
            56 -> Country.DemocraticRepublicOfTheCongo.name
            57 -> Country.Denmark.name
            58 -> Country.Djibouti.name
            59 -> Country.Dominica.name
            60 -> Country.DominicanRepublic.name
            61 -> Country.EastTimor.name
            62 -> Country.Ecuador.name
            63 -> Country.Egypt.name
            64 -> Country.ElSalvador.name
            65 -> Country.EquatorialGuinea.name
            66 -> Country.Eritrea.name
            67 -> Country.Estonia.name
            68 -> Country.Ethiopia.name
            69 -> Country.FalklandIslands.name
            70 -> Country.FaroeIslands.name
            71 -> Country.Fiji.name
            72 -> Country.Finland.name
            73 -> Country.France.name
            74 -> Country.FrenchPolynesia.name
            75 -> Country.Gabon.name
            76 -> Country.Gambia.name
            77 -> Country.Georgia.name
            78 -> Country.Germany.name
            79 -> Country.Ghana.name
            80 -> Country.Gibraltar.name
            81 -> Country.Greece.name
            82 -> Country.Greenland.name
            83 -> Country.Grenada.name
            84 -> Country.Guam.name
            85 -> Country.Guatemala.name
            86 -> Country.Guernsey.name
            87 -> Country.Guinea.name
            88 -> Country.GuineaBissau.name
            89 -> Country.Guyana.name
            90 -> Country.Haiti.name
            91 -> Country.Honduras.name
            92 -> Country.HongKong.name
            93 -> Country.Hungary.name
            94 -> Country.Iceland.name
            95 -> Country.India.name
            96 -> Country.Indonesia.name
            97 -> Country.Iran.name
            98 -> Country.Iraq.name
            99 -> Country.Ireland.name
            100 -> Country.IsleOfMan.name
            101 -> Country.Israel.name
            102 -> Country.Italy.name
            103 -> Country.IvoryCoast.name
            104 -> Country.Jamaica.name
            105 -> Country.Japan.name
            106 -> Country.Jersey.name
            107 -> Country.Jordan.name
            108 -> Country.Kazakhstan.name
            109 -> Country.Kenya.name
            110 -> Country.Kiribati.name
            111 -> Country.Kosovo.name
            112 -> Country.Kuwait.name
            113 -> Country.Kyrgyzstan.name
            114 -> Country.Laos.name
            115 -> Country.Latvia.name
            116 -> Country.Lebanon.name
            117 -> Country.Lesotho.name
            118 -> Country.Liberia.name
            119 -> Country.Libya.name
            120 -> Country.Liechtenstein.name
            121 -> Country.Lithuania.name
            122 -> Country.Luxembourg.name
            123 -> Country.Macau.name
            124 -> Country.Macedonia.name
            125 -> Country.Madagascar.name
            126 -> Country.Malawi.name
            127 -> Country.Malaysia.name
            128 -> Country.Maldives.name
            129 -> Country.Mali.name
            130 -> Country.Malta.name
            131 -> Country.MarshallIslands.name
            132 -> Country.Mauritania.name
            133 -> Country.Mauritius.name
            134 -> Country.Mayotte.name
            135 -> Country.Mexico.name
            136 -> Country.Micronesia.name
            137 -> Country.Moldova.name
            138 -> Country.Monaco.name
            139 -> Country.Mongolia.name
            140 -> Country.Montenegro.name
            141 -> Country.Montserrat.name
            142 -> Country.Morocco.name
            143 -> Country.Mozambique.name
            144 -> Country.Myanmar.name
            145 -> Country.Namibia.name
            146 -> Country.Nauru.name
            147 -> Country.Nepal.name
            148 -> Country.Netherlands.name
            149 -> Country.NetherlandsAntilles.name
            150 -> Country.NewCaledonia.name
            151 -> Country.NewZealand.name
            152 -> Country.Nicaragua.name
            153 -> Country.Niger.name
            154 -> Country.Nigeria.name
            155 -> Country.Niue.name
            156 -> Country.NorthKorea.name
            157 -> Country.NorthernMarianaIslands.name
            158 -> Country.Norway.name
            159 -> Country.Oman.name
            160 -> Country.Pakistan.name
            161 -> Country.Palau.name
            162 -> Country.Palestine.name
            163 -> Country.Panama.name
            164 -> Country.PapuaNewGuinea.name
            165 -> Country.Paraguay.name
            166 -> Country.Peru.name
            167 -> Country.Philippines.name
            168 -> Country.Pitcairn.name
            169 -> Country.Poland.name
            170 -> Country.Portugal.name
            171 -> Country.PuertoRico.name
            172 -> Country.Qatar.name
            173 -> Country.RepublicOfTheCongo.name
            174 -> Country.Reunion.name
            175 -> Country.Romania.name
            176 -> Country.Russia.name
            177 -> Country.Rwanda.name
            178 -> Country.SaintBarthelemy.name
            179 -> Country.SaintHelena.name
            180 -> Country.SaintKittsAndNevis.name
            181 -> Country.SaintLucia.name
            182 -> Country.SaintMartin.name
            183 -> Country.SaintPierreAndMiquelon.name
            184 -> Country.SaintVincentAndTheGrenadines.name
            185 -> Country.Samoa.name
            186 -> Country.SanMarino.name
            187 -> Country.SaoTomeAndPrincipe.name
            188 -> Country.SaudiArabia.name
            189 -> Country.Senegal.name
            190 -> Country.Serbia.name
            191 -> Country.Seychelles.name
            192 -> Country.SierraLeone.name
            193 -> Country.Singapore.name
            194 -> Country.SintMaarten.name
            195 -> Country.Slovakia.name
            196 -> Country.Slovenia.name
            197 -> Country.SolomonIslands.name
            198 -> Country.Somalia.name
            199 -> Country.SouthAfrica.name
            200 -> Country.SouthKorea.name
            201 -> Country.SouthSudan.name
            202 -> Country.Spain.name
            203 -> Country.SriLanka.name
            204 -> Country.Sudan.name
            205 -> Country.Suriname.name
            206 -> Country.SvalbardAndJanMayen.name
            207 -> Country.Swaziland.name
            208 -> Country.Sweden.name
            209 -> Country.Switzerland.name
            210 -> Country.Syria.name
            211 -> Country.Taiwan.name
            212 -> Country.Tajikistan.name
            213 -> Country.Tanzania.name
            214 -> Country.Thailand.name
            215 -> Country.Togo.name
            216 -> Country.Tokelau.name
            217 -> Country.Tonga.name
            218 -> Country.TrinidadAndTobago.name
            219 -> Country.Tunisia.name
            220 -> Country.Turkey.name
            221 -> Country.Turkmenistan.name
            222 -> Country.TurksAndCaicosIslands.name
            223 -> Country.Tuvalu.name
            224 -> Country.USVirginIslands.name
            225 -> Country.Uganda.name
            226 -> Country.Ukraine.name
            227 -> Country.UnitedArabEmirates.name
            228 -> Country.UnitedKingdom.name
            229 -> Country.UnitedStates.name
            230 -> Country.Uruguay.name
            231 -> Country.Uzbekistan.name
            232 -> Country.Vanuatu.name
            233 -> Country.Vatican.name
            234 -> Country.Venezuela.name
            235 -> Country.Vietnam.name
            236 -> Country.WallisAndFutuna.name
            237 -> Country.WesternSahara.name
            238 -> Country.Yemen.name
            239 -> Country.Zambia.name
            240 -> Country.Zimbabwe.name
            else -> null
        }
        // This is the inverse of the ethnicity table in `onCreate`; position 0 gives null.
        val ethnicity = when(activity_profile_sp_ethnicity.selectedItemPosition) {
            1 -> Ethnicity.European.name
            2 -> Ethnicity.Caucasian.name
            3 -> Ethnicity.Indian.name
            4 -> Ethnicity.African.name
            5 -> Ethnicity.Hispanic.name
            6 -> Ethnicity.Latino.name
            7 -> Ethnicity.Caribbean.name
            8 -> Ethnicity.Mixed.name
            9 -> Ethnicity.Asian.name
            10 -> Ethnicity.SouthAsian.name
            11 -> Ethnicity.EastAsian.name
            12 -> Ethnicity.NorthAfrican.name
            13 -> Ethnicity.MiddleEastern.name
            14 -> Ethnicity.NativeAmerican.name
            15 -> Ethnicity.AfricanAmerican.name
            16 -> Ethnicity.Scandinavian.name
            17 -> Ethnicity.Other.name
            else -> null
        }
        // This is the inverse of the status table in `onCreate`; position 0 gives null.
        val status = when(activity_profile_sp_status.selectedItemPosition) {
            1 -> Status.Single.name
            2 -> Status.Married.name
            3 -> Status.Engaged.name
            4 -> Status.Relationship.name
            5 -> Status.Divorced.name
            6 -> Status.Separated.name
            7 -> Status.Widowed.name
            else -> null
        }

        // The checks run in a fixed order and stop at the first failure, so only one error is
        // shown at a time. For example, a username of only spaces trims to empty and shows the
        // required error, even if the email is also empty.
        if(username.isEmpty()) {
            activity_profile_til_username.error = getString(R.string.text_error_username_required)

            return
        }
        // The format check runs only on a non-empty username, so its error never hides the
        // required error.
        if(!username.isValidUsername()) {
            activity_profile_til_username.error = getString(R.string.text_error_username_format)

            return
        }
        // Email is checked only after the username has passed both of its checks.
        if(email.isEmpty()) {
            activity_profile_til_email.error = getString(R.string.text_error_email_required)

            return
        }
        // A badly formed email stops the save here. `onSaveProfileInvalidEmail` shows the same
        // message if the check in `saveProfile` rejects it instead.
        if(!email.isValidEmail()) {
            activity_profile_til_email.error = getString(R.string.text_error_email_format)

            return
        }
        // The birth date is compared with the current moment. Any day after today is rejected,
        // while today itself passes because its time was set to midnight.
        if(birthDate != null && birthDate?.after(Date()) == true) {
            activity_profile_til_birth_date.error = getString(R.string.text_error_incorrect_birth_date)

            return
        }

        // The drawable is read before the save starts, because it is used only when
        // `avatarChanged` is true.
        val drawable = activity_profile_iv_avatar.drawable
        // The save item is disabled before the call, so a second tap cannot start another save.
        // Every `SaveProfileCallback` method re-enables it.
        enableMenuItem(false)
        // All values go out in one call, and `this` receives the outcome through the
        // `onSaveProfile*` overrides. The age is worked out by `age` from `birthDate`, and height
        // and weight come straight from the seek bars.
        saveProfile(
            username = username,
            email = email,
            name = name.ifEmpty { null },
            bio = bio.ifEmpty { null },
            education = education.ifEmpty { null },
            profession = profession.ifEmpty { null },
            phone = phone.ifEmpty { null },
            web = web.ifEmpty { null },
            linkedin = linkedin.ifEmpty { null },
            facebook = facebook.ifEmpty { null },
            youtube = youtube.ifEmpty { null },
            twitter = twitter.ifEmpty { null },
            snapchat = snapchat.ifEmpty { null },
            tiktok = tiktok.ifEmpty { null },
            instagram = instagram.ifEmpty { null },
            sex = sex,
            nationality = nationality,
            ethnicity = ethnicity,
            status = status,
            isWillingToTravel = isWillingToTravel,
            isPublishingAuthorized = isPublishingAuthorized,
            latitude = placeLatitude,
            longitude = placeLongitude,
            placeId = placeId,
            placeName = placeName,
            placeAddress = placeAddress,
            bornAt = birthDate,
            languages = languages,
            profiles = profiles,
            interests = interests,
            height = activity_profile_seek_bar_height.progress,
            weight = activity_profile_seek_bar_weight.progress,
            age = birthDate?.age(),
            picture = when {
                // There are three picture cases. An empty array is sent when no new image was
                // picked, a thumbnail of the displayed bitmap when one was, and null when a new
                // image was picked but the view holds no drawable.
                !avatarChanged -> ByteArray(0)
                // `toBitmap` renders the current drawable, and `extractThumbnail` produces the
                // bytes that are actually sent.
                drawable != null -> extractThumbnail(drawable.toBitmap())
                else -> null
            },
            callback = this@ProfileActivity
        )
    }

    /**
     * This must not run before `menuItem` has been assigned by the toolbar click, or the lateinit
     * access throws.
     */
    private fun enableMenuItem(isEnabled: Boolean) {
        menuItem.isEnabled = isEnabled
        // The title also switches, between the save label and the saving label, so the disabled
        // state is visible while the request runs.
        menuItem.setTitle(if(isEnabled) R.string.menu_item_save else R.string.menu_item_saving)
    }
}
