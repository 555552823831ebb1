/*
 * Maps the Parse "_User" class onto typed Kotlin properties and wraps the app's user operations:
 * sign-up, sign-in, password reset and change, sign-out, profile and notification saves, lookups
 * and a paged user search. Each property reads and writes one key of the underlying ParseObject,
 * named by the constants in the companion. Most optional properties pair a getter that asserts the
 * key exists with a hasX check that callers test first. The top-level functions act on the
 * signed-in user exposed by current, change properties in memory, then persist with
 * saveInBackground or saveEventually. Background results come back through callback interfaces:
 * known ParseException codes each go to a specific callback method, and any other code goes to an
 * "unknown" method.
 */
package com.brarator.parse

import com.brarator.misc.Account
import com.brarator.misc.Sex
import com.brarator.misc.age
import com.parse.ParseAnonymousUtils
import com.parse.ParseClassName
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import java.util.Date

/**
 * Parse builds instances of this subclass for "_User" records only once it is registered with
 * ParseObject.registerSubclass, and the cast in current depends on that.
 */
@ParseClassName("_User")
class User : ParseUser() {

    /**
     * The getter asserts the key is present; signUp writes it, isPhotographer compares it and
     * findUsers filters on the same "account" column.
     */
    var account: String
        get() = getString(User.KEY_ACCOUNT)!!
        set(value) = put(User.KEY_ACCOUNT, value)

    /**
     * The type is nullable, but the getter throws when the key is absent, so callers read name
     * only after hasName is true. Assigning null removes the key, which turns hasName false. The
     * string, list, date, map and geo-point properties below follow the same rule.
     */
    var name: String?
        get() = getString(User.KEY_NAME)!!
        set(value) = if (value == null) remove(User.KEY_NAME) else put(User.KEY_NAME, value)
    val hasName get() = has(User.KEY_NAME)

    /**
     * Custom copy of the e-mail address; signUp and saveProfile write it from the same argument
     * they give to ParseUser's built-in email.
     */
    var mail: String
        get() = getString(User.KEY_MAIL)!!
        set(value) = put(User.KEY_MAIL, value)

    var bio: String?
        get() = getString(User.KEY_BIO)!!
        set(value) = if (value == null) remove(User.KEY_BIO) else put(User.KEY_BIO, value)
    val hasBio get() = has(User.KEY_BIO)

    var education: String?
        get() = getString(User.KEY_EDUCATION)!!
        set(value) = if (value == null) remove(User.KEY_EDUCATION) else put(User.KEY_EDUCATION, value)
    val hasEducation get() = has(User.KEY_EDUCATION)

    var profession: String?
        get() = getString(User.KEY_PROFESSION)!!
        set(value) = if (value == null) remove(User.KEY_PROFESSION) else put(User.KEY_PROFESSION, value)
    val hasProfession get() = has(User.KEY_PROFESSION)

    var phone: String?
        get() = getString(User.KEY_PHONE)!!
        set(value) = if (value == null) remove(User.KEY_PHONE) else put(User.KEY_PHONE, value)
    val hasPhone get() = has(User.KEY_PHONE)

    var web: String?
        get() = getString(User.KEY_WEB)!!
        set(value) = if (value == null) remove(User.KEY_WEB) else put(User.KEY_WEB, value)
    val hasWeb get() = has(User.KEY_WEB)

    /**
     * True only when the stored account string equals Account.Recruiter.name; if account was never
     * set, the account getter throws first.
     */
    val isPhotographer get() = account == Account.Recruiter.name

    /**
     * getInt yields 0 for a missing key, so an unset age reads 0 rather than null; use hasAge to
     * tell the two apart.
     */
    var age: Int?
        get() = getInt(User.KEY_AGE)
        set(value) = if (value == null) remove(User.KEY_AGE) else put(User.KEY_AGE, value)
    val hasAge get() = has(User.KEY_AGE)

    var linkedin: String?
        get() = getString(User.KEY_LINKEDIN)!!
        set(value) = if (value == null) remove(User.KEY_LINKEDIN) else put(User.KEY_LINKEDIN, value)
    val hasLinkedin get() = has(User.KEY_LINKEDIN)

    var facebook: String?
        get() = getString(User.KEY_FACEBOOK)!!
        set(value) = if (value == null) remove(User.KEY_FACEBOOK) else put(User.KEY_FACEBOOK, value)
    val hasFacebook get() = has(User.KEY_FACEBOOK)

    var youtube: String?
        get() = getString(User.KEY_YOUTUBE)!!
        set(value) = if (value == null) remove(User.KEY_YOUTUBE) else put(User.KEY_YOUTUBE, value)
    val hasYoutube get() = has(User.KEY_YOUTUBE)

    var twitter: String?
        get() = getString(User.KEY_TWITTER)!!
        set(value) = if (value == null) remove(User.KEY_TWITTER) else put(User.KEY_TWITTER, value)
    val hasTwitter get() = has(User.KEY_TWITTER)

    var snapchat: String?
        get() = getString(User.KEY_SNAPCHAT)!!
        set(value) = if (value == null) remove(User.KEY_SNAPCHAT) else put(User.KEY_SNAPCHAT, value)
    val hasSnapchat get() = has(User.KEY_SNAPCHAT)

    var tiktok: String?
        get() = getString(User.KEY_TIKTOK)!!
        set(value) = if (value == null) remove(User.KEY_TIKTOK) else put(User.KEY_TIKTOK, value)
    val hasTiktok get() = has(User.KEY_TIKTOK)

    var instagram: String?
        get() = getString(User.KEY_INSTAGRAM)!!
        set(value) = if (value == null) remove(User.KEY_INSTAGRAM) else put(User.KEY_INSTAGRAM, value)
    val hasInstagram get() = has(User.KEY_INSTAGRAM)

    /**
     * Zero means unset: assigning 0 removes the key, and getInt returns 0 again for the missing
     * key. So height = 0 round-trips as absent, with hasHeight false; weight behaves the same.
     */
    var height: Int
        get() = getInt(User.KEY_HEIGHT)
        set(value) = if (value == 0) remove(User.KEY_HEIGHT) else put(User.KEY_HEIGHT, value)
    val hasHeight get() = has(User.KEY_HEIGHT)

    var weight: Int
        get() = getInt(User.KEY_WEIGHT)
        set(value) = if (value == 0) remove(User.KEY_WEIGHT) else put(User.KEY_WEIGHT, value)
    val hasWeight get() = has(User.KEY_WEIGHT)

    /**
     * The counters are written unconditionally, with no "unset" value; signUp starts all five at
     * 0.
     */
    var jobsCount: Int
        get() = getInt(User.KEY_JOBS_COUNT)
        set(value) = put(User.KEY_JOBS_COUNT, value)

    var photosCount: Int
        get() = getInt(User.KEY_PHOTOS_COUNT)
        set(value) = put(User.KEY_PHOTOS_COUNT, value)

    var viewsCount: Int
        get() = getInt(User.KEY_VIEWS_COUNT)
        set(value) = put(User.KEY_VIEWS_COUNT, value)

    var votesCount: Int
        get() = getInt(User.KEY_VOTES_COUNT)
        set(value) = put(User.KEY_VOTES_COUNT, value)

    var points: Int
        get() = getInt(User.KEY_POINTS)
        set(value) = put(User.KEY_POINTS, value)

    /**
     * Nested map stored under "address" with the inner keys id, name and address (the KEY_PLACE_*
     * constants); saveProfile builds it, and individual values inside it may be null.
     */
    var address: Map<String, String?>?
        get() = getMap<String?>(User.KEY_ADDRESS)!!
        set(value) = if (value == null) remove(User.KEY_ADDRESS) else put(User.KEY_ADDRESS, value)
    val hasAddress get() = has(User.KEY_ADDRESS)

    /**
     * These three throw when the address key is absent, so check hasAddress first; placeId can
     * still be null when the map exists.
     */
    val placeId get() = address!![User.KEY_PLACE_ID]
    val placeName get() = address!![User.KEY_PLACE_NAME]
    val placeAddress get() = address!![User.KEY_PLACE_ADDRESS]

    /**
     * saveProfile writes this only when both coordinates are given; findUsers queries the same
     * "location" column by its literal name.
     */
    var location: ParseGeoPoint?
        get() = getParseGeoPoint(User.KEY_LOCATION)!!
        set(value) = if (value == null) remove(User.KEY_LOCATION) else put(User.KEY_LOCATION, value)
    val hasLocation get() = has(User.KEY_LOCATION)

    var sex: String?
        get() = getString(User.KEY_SEX)!!
        set(value) = if (value == null) remove(User.KEY_SEX) else put(User.KEY_SEX, value)
    val hasSex get() = has(User.KEY_SEX)

    var nationality: String?
        get() = getString(User.KEY_NATIONALITY)!!
        set(value) = if (value == null) remove(User.KEY_NATIONALITY) else put(User.KEY_NATIONALITY, value)
    val hasNationality get() = has(User.KEY_NATIONALITY)

    var ethnicity: String?
        get() = getString(User.KEY_ETHNICITY)!!
        set(value) = if (value == null) remove(User.KEY_ETHNICITY) else put(User.KEY_ETHNICITY, value)
    val hasEthnicity get() = has(User.KEY_ETHNICITY)

    var status: String?
        get() = getString(User.KEY_STATUS)!!
        set(value) = if (value == null) remove(User.KEY_STATUS) else put(User.KEY_STATUS, value)
    val hasStatus get() = has(User.KEY_STATUS)

    var languagesList: List<String>?
        get() = getList<String>(User.KEY_LANGUAGES_LIST)!!
        set(value) = if (value == null) remove(User.KEY_LANGUAGES_LIST) else put(User.KEY_LANGUAGES_LIST, value)
    val hasLanguages get() = has(User.KEY_LANGUAGES_LIST)

    var profilesList: List<String>?
        get() = getList<String>(User.KEY_PROFILES_LIST)!!
        set(value) = if (value == null) remove(User.KEY_PROFILES_LIST) else put(User.KEY_PROFILES_LIST, value)
    val hasProfiles get() = has(User.KEY_PROFILES_LIST)

    var interestsList: List<String>?
        get() = getList<String>(User.KEY_INTERESTS_LIST)!!
        set(value) = if (value == null) remove(User.KEY_INTERESTS_LIST) else put(User.KEY_INTERESTS_LIST, value)
    val hasInterests get() = has(User.KEY_INTERESTS_LIST)

    var bornAt: Date?
        get() = getDate(User.KEY_BORN_AT)!!
        set(value) = if (value == null) remove(User.KEY_BORN_AT) else put(User.KEY_BORN_AT, value)
    val hasBornAt get() = has(User.KEY_BORN_AT)

    /**
     * Plain stored flag, separate from Parse's anonymous auth link tested in signUp; signUp sets
     * it false, and findUsers returns only users whose flag equals false.
     */
    var isAnonymous: Boolean
        get() = getBoolean(User.KEY_IS_ANONYMOUS)
        set(value) = put(User.KEY_IS_ANONYMOUS, value)

    /**
     * Nullable, but getBoolean returns false for a missing key, so use hasIsWillingToTravel to
     * tell "not answered" from false.
     */
    var isWillingToTravel: Boolean?
        get() = getBoolean(User.KEY_IS_WILLING_TO_TRAVEL)
        set(value) = if (value == null) remove(User.KEY_IS_WILLING_TO_TRAVEL) else put(User.KEY_IS_WILLING_TO_TRAVEL, value)
    val hasIsWillingToTravel get() = has(User.KEY_IS_WILLING_TO_TRAVEL)

    var isPublishingAuthorized: Boolean
        get() = getBoolean(User.KEY_IS_PUBLISHING_AUTHORIZED)
        set(value) = put(User.KEY_IS_PUBLISHING_AUTHORIZED, value)

    var isJoinNotificationSent: Boolean
        get() = getBoolean(User.KEY_IS_JOIN_NOTIFICATION_SENT)
        set(value) = put(User.KEY_IS_JOIN_NOTIFICATION_SENT, value)

    /**
     * The getter asserts a file exists and calls getData on it, which, unlike loadAvatar's
     * getDataInBackground, runs on the calling thread.
     */
    var picture: ByteArray?
        get() = getParseFile(User.KEY_PICTURE)!!.data!!
        set(value) {
            // Null removes the picture. An empty array changes nothing and keeps the current
            // picture. A non-empty array becomes a new ParseFile, which Parse uploads when the
            // user is saved.
            if (value == null) {
                remove(User.KEY_PICTURE)
            } else if (value.isNotEmpty()) {
                // The millisecond prefix gives each upload its own name, e.g. "1234_picture.jpg".
                val file = "${System.currentTimeMillis()}_${User.PICTURE_NAME}"
                put(User.KEY_PICTURE, ParseFile(file, value))
            }
        }
    val hasPicture get() = has(User.KEY_PICTURE)

    /**
     * The getter has no assertion, so it returns null when the key is absent. The setter is
     * private and reached only through updateLastOpenedAt; assigning null does nothing, so the
     * timestamp cannot be cleared.
     */
    var lastOpenedAt: Date?
        get() = getDate(User.KEY_LAST_OPENED_AT)
        private set(value) = if (value == null) {
        } else {
            put(User.KEY_LAST_OPENED_AT, value)
        }

    /**
     * Same rules as lastOpenedAt; only updateLastClosedAt sets it.
     */
    var lastClosedAt: Date?
        get() = getDate(User.KEY_LAST_CLOSED_AT)
        private set(value) = if (value == null) {
        } else {
            put(User.KEY_LAST_CLOSED_AT, value)
        }

    /**
     * signUp turns all six notification flags on; only job, application and message have has
     * checks, which the save*Notification helpers use to fill in a missing flag.
     */
    var isNotificationViewEnabled: Boolean
        get() = getBoolean(User.KEY_IS_NOTIFICATION_VIEW_ENABLED)
        set(value) = put(User.KEY_IS_NOTIFICATION_VIEW_ENABLED, value)

    var isNotificationVoteEnabled: Boolean
        get() = getBoolean(User.KEY_IS_NOTIFICATION_VOTE_ENABLED)
        set(value) = put(User.KEY_IS_NOTIFICATION_VOTE_ENABLED, value)

    var isNotificationJoinEnabled: Boolean
        get() = getBoolean(User.KEY_IS_NOTIFICATION_JOIN_ENABLED)
        set(value) = put(User.KEY_IS_NOTIFICATION_JOIN_ENABLED, value)

    var isNotificationJobEnabled: Boolean
        get() = getBoolean(User.KEY_IS_NOTIFICATION_JOB_ENABLED)
        set(value) = put(User.KEY_IS_NOTIFICATION_JOB_ENABLED, value)
    val hasNotificationJob get() = has(User.KEY_IS_NOTIFICATION_JOB_ENABLED)

    var isNotificationApplicationEnabled: Boolean
        get() = getBoolean(User.KEY_IS_NOTIFICATION_APPLICATION_ENABLED)
        set(value) = put(User.KEY_IS_NOTIFICATION_APPLICATION_ENABLED, value)
    val hasNotificationApplication get() = has(User.KEY_IS_NOTIFICATION_APPLICATION_ENABLED)

    var isNotificationMessageEnabled: Boolean
        get() = getBoolean(User.KEY_IS_NOTIFICATION_MESSAGE_ENABLED)
        set(value) = put(User.KEY_IS_NOTIFICATION_MESSAGE_ENABLED, value)
    val hasNotificationMessage get() = has(User.KEY_IS_NOTIFICATION_MESSAGE_ENABLED)

    /**
     * The key strings must match the Parse column names. KEY_PLACE_ID, KEY_PLACE_NAME and
     * KEY_PLACE_ADDRESS are keys inside the address map, and saveProfile spells them as literals,
     * so the two must stay equal.
     */
    companion object {
        const val KEY_ACCOUNT = "account"
        const val KEY_IS_ANONYMOUS = "isAnonymous"

        const val KEY_JOBS_COUNT = "jobsCount"
        const val KEY_PHOTOS_COUNT = "photosCount"
        const val KEY_VOTES_COUNT = "votesCount"
        const val KEY_VIEWS_COUNT = "viewsCount"
        const val KEY_POINTS = "points"

        const val KEY_LOCATION = "location"
        private const val KEY_ADDRESS = "address"
        const val KEY_PLACE_ID = "id"
        const val KEY_PLACE_NAME = "name"
        const val KEY_PLACE_ADDRESS = "address"

        const val KEY_SEX = "sex"
        private const val KEY_NATIONALITY = "nationality"
        private const val KEY_ETHNICITY = "ethnicity"
        private const val KEY_STATUS = "status"
        const val KEY_CREATED_AT = "createdAt"

        private const val KEY_LANGUAGES_LIST = "languagesList"
        private const val KEY_PROFILES_LIST = "profilesList"
        private const val KEY_INTERESTS_LIST = "interestsList"

        private const val KEY_NAME = "name"
        private const val KEY_BIO = "bio"
        private const val KEY_EDUCATION = "education"
        private const val KEY_PROFESSION = "profession"

        private const val KEY_BORN_AT = "bornAt"
        private const val KEY_MAIL = "mail"

        private const val KEY_AGE = "age"

        private const val KEY_PHONE = "phone"
        private const val KEY_WEB = "web"
        private const val KEY_LINKEDIN = "linkedin"
        private const val KEY_FACEBOOK = "facebook"
        private const val KEY_YOUTUBE = "youtube"
        private const val KEY_TWITTER = "twitter"
        private const val KEY_SNAPCHAT = "snapchat"
        private const val KEY_TIKTOK = "tiktok"
        private const val KEY_INSTAGRAM = "instagram"

        private const val KEY_HEIGHT = "height"
        private const val KEY_WEIGHT = "weight"

        private const val KEY_IS_WILLING_TO_TRAVEL = "isWillingToTravel"
        private const val KEY_IS_PUBLISHING_AUTHORIZED = "isPublishingAuthorized"

        const val KEY_PICTURE = "picture"
        // Suffix of every uploaded picture's file name; the picture setter prefixes it with the
        // current time in milliseconds.
        private const val PICTURE_NAME = "picture.jpg"

        private const val KEY_LAST_OPENED_AT = "lastOpenedAt"
        private const val KEY_LAST_CLOSED_AT = "lastClosedAt"

        private const val KEY_IS_NOTIFICATION_VIEW_ENABLED = "isNotificationViewEnabled"
        private const val KEY_IS_NOTIFICATION_VOTE_ENABLED = "isNotificationVoteEnabled"
        private const val KEY_IS_NOTIFICATION_JOIN_ENABLED = "isNotificationJoinEnabled"
        private const val KEY_IS_NOTIFICATION_JOB_ENABLED = "isNotificationJobEnabled"
        private const val KEY_IS_NOTIFICATION_APPLICATION_ENABLED = "isNotificationApplicationEnabled"
        private const val KEY_IS_NOTIFICATION_MESSAGE_ENABLED = "isNotificationMessageEnabled"

        private const val KEY_IS_JOIN_NOTIFICATION_SENT = "isJoinNotificationSent"

        // Requires a signed-in user. The function stamps the device clock time and saves in the
        // background without a callback, so a failed save is not reported here. As a companion
        // member it can reach the private setter.
        fun updateLastOpenedAt() {
            current!!.lastOpenedAt = Date()
            current!!.saveInBackground()
        }

        fun updateLastClosedAt() {
            current!!.lastClosedAt = Date()
            current!!.saveInBackground()
        }
    }
}

/**
 * Parse's built-in email column, filled through ParseUser.email and queried by getUserByEmail; it
 * is distinct from the custom "mail" key.
 */
private const val KEY_EMAIL = "email"

/**
 * Null when nobody is signed in; otherwise the session user cast to this subclass.
 */
val current: User? get() = ParseUser.getCurrentUser() as User?

fun signUp(
    username: String,
    email: String,
    password: String,
    account: String,
    callback: SignUpCallback
) {
    // Inside apply, this is the nullable current user. With no user, a new User is built. An
    // anonymous-linked user is reused, so that record gains the credentials. A signed-in
    // non-anonymous user is left alone, and a fresh User is signed up instead.
    current.apply {
        // Reuse an anonymous session user, otherwise start from a new one
        val parseUser = if (this == null) User() else if (ParseAnonymousUtils.isLinked(this)) this else User()
        // Defaults written before sign-up: zeroed counters, false flags and all six notification
        // types on.
        parseUser.points = 0
        parseUser.photosCount = 0
        parseUser.viewsCount = 0
        parseUser.votesCount = 0
        parseUser.jobsCount = 0
        parseUser.isAnonymous = false
        parseUser.isJoinNotificationSent = false
        parseUser.isPublishingAuthorized = false

        parseUser.isNotificationViewEnabled = true
        parseUser.isNotificationVoteEnabled = true
        parseUser.isNotificationJoinEnabled = true
        parseUser.isNotificationJobEnabled = true
        parseUser.isNotificationApplicationEnabled = true
        parseUser.isNotificationMessageEnabled = true

        parseUser.account = account
        parseUser.username = username
        // The same address goes to both the built-in email and the custom mail key.
        parseUser.email = email
        parseUser.mail = email
        parseUser.setPassword(password)

        // Each known error code maps to one callback method; success is reported only through the
        // elvis branch, when e is null.
        parseUser.signUpInBackground { e ->
            e?.let {
                when(e.code) {
                    ParseException.USERNAME_MISSING -> callback.onSignUpUsernameMissing()
                    ParseException.PASSWORD_MISSING -> callback.onSignUpPasswordMissing()
                    ParseException.USERNAME_TAKEN -> callback.onSignUpUsernameTaken()
                    ParseException.EMAIL_TAKEN -> callback.onSignUpEmailTaken()
                    ParseException.EMAIL_MISSING -> callback.onSignUpEmailMissing()
                    ParseException.INVALID_EMAIL_ADDRESS -> callback.onSignUpInvalidEmail()
                    ParseException.CONNECTION_FAILED -> callback.onSignUpConnectionProblem()
                    else -> callback.onSignUpUnknownProblem()
                }
            } ?: callback.onSignUpSuccess()
        }
    }
}

fun signIn(
    username: String,
    password: String,
    callback: SignInCallback
) {
    // The returned user is not passed on. After a successful login, ParseUser.getCurrentUser, and
    // so current, returns the session user.
    ParseUser.logInInBackground(username, password) { user, e ->
        e?.let {
            when(e.code) {
                ParseException.USERNAME_MISSING -> callback.onSignInUsernameMissing()
                ParseException.PASSWORD_MISSING -> callback.onSignInPasswordMissing()
                ParseException.OBJECT_NOT_FOUND -> callback.onSignInNotFound()
                ParseException.CONNECTION_FAILED -> callback.onSignInConnectionProblem()
                else -> callback.onSignInUnknownProblem()
            }
        } ?: callback.onSignInSuccess()
    }
}

fun getUserByEmail(email: String, callback: GetUserByEmailCallback) {
    // Looks up a user by the built-in email column. getFirst reports OBJECT_NOT_FOUND when nothing
    // matches, which maps to onGetUserByEmailNoResults. Success carries no user, only the fact
    // that one exists.
    ParseQuery.getQuery(User::class.java).apply {
        whereEqualTo(KEY_EMAIL, email)

        getFirstInBackground { user, e ->
            e?.let {
                when(it.code) {
                    ParseException.CONNECTION_FAILED -> callback.onGetUserByEmailConnectionError()
                    ParseException.OBJECT_NOT_FOUND -> callback.onGetUserByEmailNoResults()
                    else -> callback.onGetUserByEmailUnknownError()
                }
            } ?: callback.onGetUserByEmailSuccess()
        }
    }
}

fun resetPassword(email: String, callback: ResetPasswordCallback) {
    // Asks Parse to send a reset message to the address. Only a connection failure gets its own
    // callback; every other code is reported as unknown.
    ParseUser.requestPasswordResetInBackground(email) { e ->
        e?.let {
            when(it.code) {
                ParseException.CONNECTION_FAILED -> callback.onResetPasswordConnectionError()
                else -> callback.onResetPasswordUnknownError()
            }
        } ?: callback.onResetPasswordSuccess()
    }
}

fun savePassword(password: String, callback: SavePasswordCallback) {
    // Requires a signed-in user; the new password takes effect on the server only once the
    // background save succeeds.
    ParseUser.getCurrentUser()!!.apply {
        setPassword(password)
        saveInBackground { e ->
            e?.let {
                when(it.code) {
                    ParseException.CONNECTION_FAILED -> callback.onSavePasswordConnectionProblem()
                    else -> callback.onSavePasswordUnknownProblem()
                }
            } ?: callback.onSavePasswordSuccess()
        }
    }
}

fun signOut(callback: SignOutCallback) {
    // Logs out the session user; afterwards current is expected to be null.
    ParseUser.logOutInBackground { e ->
        e?.let {
            when(it.code) {
                ParseException.CONNECTION_FAILED -> callback.onLogOutConnectionProblem()
                else -> callback.onLogOutUnknownProblem()
            }
        } ?: callback.onLogOutSuccess()
    }
}

fun saveProfile(
    username: String,
    email: String,
    name: String?,
    bio: String?,
    education: String?,
    profession: String?,
    phone: String?,
    web: String?,
    linkedin: String?,
    facebook: String?,
    youtube: String?,
    twitter: String?,
    snapchat: String?,
    tiktok: String?,
    instagram: String?,
    sex: String?,
    nationality: String?,
    ethnicity: String?,
    status: String?,
    isWillingToTravel: Boolean?,
    isPublishingAuthorized: Boolean,
    latitude: Double?,
    longitude: Double?,
    placeId: String?,
    placeName: String?,
    placeAddress: String?,
    bornAt: Date?,
    languages: List<String>?,
    profiles: List<String>?,
    interests: List<String>?,
    height: Int,
    weight: Int,
    age: Int?,
    picture: ByteArray?,
    callback: SaveProfileCallback
) {
    // Overwrites every listed field of the signed-in user. A null argument removes its key through
    // the setters, so callers must pass the current value to keep one. isPublishingAuthorized is
    // always written. A height or weight of 0 removes it, and an empty picture keeps the existing
    // one.
    current!!.apply {
        this.username = username
        this.email = email
        this.mail = email
        this.name = name
        this.bio = bio
        this.education = education
        this.profession = profession
        this.phone = phone
        this.web = web
        this.linkedin = linkedin
        this.facebook = facebook
        this.youtube = youtube
        this.twitter = twitter
        this.snapchat = snapchat
        this.tiktok = tiktok
        this.instagram = instagram
        this.sex = sex
        this.nationality = nationality
        this.ethnicity = ethnicity
        this.status = status
        this.isWillingToTravel = isWillingToTravel
        this.isPublishingAuthorized = isPublishingAuthorized
        this.height = height
        this.weight = weight
        // Both coordinates are needed: latitude 48.0 with a null longitude assigns null, which
        // removes any stored location.
        this.location = if (latitude != null && longitude != null) ParseGeoPoint(latitude, longitude) else null
        // The address is stored only when both `placeName` and `placeAddress` are present;
        // `placeId` may still be null inside the map.
        this.address = if (placeName != null && placeAddress != null) mapOf(
            "id" to placeId,
            "name" to placeName,
            "address" to placeAddress
        ) else null
        this.bornAt = bornAt
        this.age = age
        this.languagesList = languages
        this.profilesList = profiles
        this.interestsList = interests
        this.picture = picture

        // Username and e-mail conflicts surface here because this save also writes username and
        // email.
        saveInBackground { e ->
            e?.run {
                when(e.code) {
                    ParseException.USERNAME_MISSING -> callback.onSaveProfileUsernameMissing()
                    ParseException.USERNAME_TAKEN -> callback.onSaveProfileUsernameTaken()
                    ParseException.EMAIL_TAKEN -> callback.onSaveProfileEmailTaken()
                    ParseException.EMAIL_MISSING -> callback.onSaveProfileEmailMissing()
                    ParseException.INVALID_EMAIL_ADDRESS -> callback.onSaveProfileInvalidEmail()
                    ParseException.CONNECTION_FAILED -> callback.onSaveProfileConnectionProblem()
                    else -> callback.onSaveProfileUnknownProblem()
                }
            } ?: callback.onSaveProfileSuccess()
        }
    }
}

fun saveNotifications(
    notificationJoin: Boolean,
    notificationMessage: Boolean,
    callback: SaveNotificationsCallback
) {
    // Only the join and message flags change; the other four keep their stored values.
    current!!.apply {
        this.isNotificationJoinEnabled = notificationJoin
        this.isNotificationMessageEnabled = notificationMessage

        this.saveInBackground { e ->
            e?.let {
                when(it.code) {
                    ParseException.CONNECTION_FAILED -> callback.onSaveNotificationsConnectionProblem()
                    else -> callback.onSaveNotificationsUnknownProblem()
                }
            } ?: callback.onSaveNotificationsSuccess()
        }
    }
}

fun getUser(id: String, callback: GetUserCallback) {
    // createWithoutData builds an empty User with only its id, and the fetch fills it in. An
    // unknown id yields OBJECT_NOT_FOUND, which maps to onGetUserNoResult.
    ParseObject.createWithoutData(User::class.java, id).fetchInBackground<User> { user, e ->
        e?.let {
            when(e.code) {
                ParseException.CONNECTION_FAILED -> callback.onGetUserConnectionError()
                ParseException.OBJECT_NOT_FOUND -> callback.onGetUserNoResult()
                else -> callback.onGetUserUnknownError()
            }
        } ?: callback.onGetUserSuccess(user)
    }
}

fun findUsers(
    sex: Int,
    account: Int,
    lat: Double,
    lng: Double,
    radius: Double,
    skip: Int,
    mode: Int,
    callback: FindUsersCallback
) {
    // Pages of at most 10 users with a picture and isAnonymous false, newest first. For example,
    // skip = 20 returns results 21 to 30 of that ordering.
    val query = ParseQuery.getQuery(User::class.java)
    query.skip = skip
    query.limit = 10
    query.whereExists("picture")
    query.whereEqualTo("isAnonymous", false)
    query.orderByDescending("createdAt")

    // The location filter applies only when both coordinates are nonzero; a zero in either one
    // searches everywhere.
    if (lat != 0.0 && lng != 0.0) {
        if (radius == 0.0) {
            // No radius given: search within one radian
            query.whereWithinRadians("location", ParseGeoPoint(lat, lng), 1.0)
        } else {
            // The radius is in kilometres here: 25.0 keeps users within 25 km of the point.
            query.whereWithinKilometers(
                "location",
                ParseGeoPoint(lat, lng),
                radius
            )
        }
    }

    // Codes 1 to 3 select Male, Female or Transgender by enum name; any other value, such as 0,
    // applies no sex filter.
    when(sex) {
        1 -> query.whereEqualTo("sex", Sex.Male.name)
        2 -> query.whereEqualTo("sex", Sex.Female.name)
        3 -> query.whereEqualTo("sex", Sex.Transgender.name)
    }

    // Code 1 selects Talent and code 2 Recruiter; any other value applies no account filter.
    when(account) {
        1 -> query.whereEqualTo("account", Account.Talent.name)
        2 -> query.whereEqualTo("account", Account.Recruiter.name)
    }

    // mode plays no part in the query; each callback receives the same value the caller passed.
    query.findInBackground { objects, e ->
        e?.let {
            when(it.code) {
                ParseException.CONNECTION_FAILED -> callback.onFindUsersConnectionError(mode)
                else -> callback.onFindUsersUnknownError(mode)
            }
        } ?: objects.run {
            // A null or empty list goes to onFindUsersNoResults, so onFindUsersSuccess only ever
            // gets at least one user.
            if (isNullOrEmpty()) {
                callback.onFindUsersNoResults(mode)
            } else {
                callback.onFindUsersSuccess(objects, mode)
            }
        }
    }
}

/**
 * Fills in age from bornAt only when age is missing. Once age exists, a later bornAt change is not
 * recomputed here. saveEventually persists the change when Parse can and reports nothing back.
 */
fun saveAge() {
    if (current!!.hasBornAt && !current!!.hasAge) {
        current!!.age = current!!.bornAt!!.age()
        current!!.saveEventually()
    }
}

/**
 * Sets a missing job flag to true, matching signUp's default; a stored false stays untouched.
 */
fun saveJobNotification() {
    if (!current!!.hasNotificationJob) {
        current!!.isNotificationJobEnabled = true
        current!!.saveEventually()
    }
}

/**
 * Same rule as saveJobNotification, for the message flag.
 */
fun saveMessageNotification() {
    if (!current!!.hasNotificationMessage) {
        current!!.isNotificationMessageEnabled = true
        current!!.saveEventually()
    }
}

/**
 * Same rule as saveJobNotification, for the application flag.
 */
fun saveApplicationNotification() {
    if (!current!!.hasNotificationApplication) {
        current!!.isNotificationApplicationEnabled = true
        current!!.saveEventually()
    }
}

/**
 * Requires a stored picture, since the file is asserted non-null; "picture" must equal
 * KEY_PICTURE. The bytes are fetched in the background and handed to onLoadAvatarSuccess.
 */
fun User.loadAvatar(callback: LoadAvatarCallback) {
    with(getParseFile("picture")!!) {
        getDataInBackground { bytes, e ->
            e?.let {
                when(e.code) {
                    ParseException.CONNECTION_FAILED -> callback.onLoadAvatarConnectionProblem()
                    else -> callback.onLoadAvatarUnknownProblem()
                }
            } ?: callback.onLoadAvatarSuccess(bytes)
        }
    }
}
