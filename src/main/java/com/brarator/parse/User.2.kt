package com.brarator.parse

import com.brarator.misc.Account
import com.brarator.misc.Sex
import com.brarator.misc.age
import com.parse.ParseAnonymousUtils
import com.parse.ParseException
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import java.util.Date

private const val KEY_EMAIL = "email"

/**
 * The cast assumes the current Parse user is a `User`. It returns null when no session exists.
 */
fun getCurrent(): User? = ParseUser.getCurrentUser() as User?

fun signUp(
    username: String,
    email: String,
    password: String,
    account: String,
    callback: SignUpCallback
) {
    // The receiver may be null when no one is signed in, so `apply` runs on a nullable `this`.
    getCurrent().apply {
        // Reuse an anonymous session user, otherwise start from a new one
        val parseUser = if (this == null) User() else if (ParseAnonymousUtils.isLinked(this)) this else User()
        // A reused anonymous user may already hold values, so every counter and flag is reset
        // before sign-up.
        parseUser.points = 0
        parseUser.photosCount = 0
        parseUser.viewsCount = 0
        parseUser.votesCount = 0
        parseUser.jobsCount = 0
        parseUser.anonymous = false
        parseUser.joinNotificationSent = false
        parseUser.publishingAuthorized = false

        // All notification kinds start enabled for a new account.
        parseUser.notificationViewEnabled = true
        parseUser.notificationVoteEnabled = true
        parseUser.notificationJoinEnabled = true
        parseUser.notificationJobEnabled = true
        parseUser.notificationApplicationEnabled = true
        parseUser.notificationMessageEnabled = true

        parseUser.account = account
        parseUser.username = username
        parseUser.email = email
        // The address is written to both `email` and `mail` so the two stay equal; `saveProfile`
        // does the same.
        parseUser.mail = email
        parseUser.setPassword(password)

        // Exactly one callback fires. It is an error callback chosen by the exception code, or the
        // success callback when `e` is null.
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
    // On success the signed-in user becomes the current user. The `user` argument is not passed
    // on.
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
    ParseQuery.getQuery(User::class.java).apply {
        // This matches on the stored `email` key, not on `mail`.
        whereEqualTo(KEY_EMAIL, email)

        // When nothing matches, the error is OBJECT_NOT_FOUND rather than a null user, so it maps
        // to the no-results callback.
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
    // A signed-in user is required; with no session this throws.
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
    travel: Boolean?,
    publish: Boolean,
    latitude: Double?,
    longitude: Double?,
    id: String?,
    line: String?,
    address: String?,
    birthDate: Date?,
    languages: List<String?>?,
    profiles: List<String?>?,
    interests: List<String?>?,
    height: Int,
    weight: Int,
    age: Int?,
    picture: ByteArray?,
    callback: SaveProfileCallback
) {
    // A signed-in user is required. Every field is overwritten, so a null argument clears the
    // stored value.
    getCurrent()!!.apply {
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
        this.willingToTravel = travel
        this.publishingAuthorized = publish
        this.height = height
        this.weight = weight
        // Location is kept only when both coordinates are given; otherwise it is cleared.
        this.location = if (latitude != null && longitude != null) ParseGeoPoint(latitude, longitude) else null
        // The address is stored only when both `line` and `address` are present; `id` may still be
        // null inside the map.
        this.address = if (line != null && address != null) mapOf(
            "id" to id,
            "name" to line,
            "address" to address
        ) else null
        this.bornAt = birthDate
        this.age = age
        this.languagesList = languages
        this.profilesList = profiles
        this.interestsList = interests
        this.picture = picture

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
    // Only these two flags change. The other notification settings keep their stored values.
    getCurrent()!!.apply {
        this.notificationJoinEnabled = notificationJoin
        this.notificationMessageEnabled = notificationMessage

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
    // `fetchInBackground` gives the populated object; a bad id reports OBJECT_NOT_FOUND.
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
    val query = ParseQuery.getQuery(User::class.java)
    query.skip = skip
    // Pages hold 10 users, so `skip` should advance in steps of 10. For example, skip 20 returns
    // the third page.
    query.limit = 10
    // Users without a picture and anonymous users are never listed.
    query.whereExists("picture")
    query.whereEqualTo("isAnonymous", false)
    query.orderByDescending("createdAt")

    // A zero in either coordinate means no location filter. A real point on the equator or the
    // prime meridian is therefore searched without a distance limit.
    if (lat != 0.0 && lng != 0.0) {
        if (radius == 0.0) {
            // No radius given: search within one radian
            query.whereWithinRadians("location", ParseGeoPoint(lat, lng), 1.0)
        } else {
            query.whereWithinKilometers(
                "location",
                ParseGeoPoint(lat, lng),
                radius
            )
        }
    }

    // Codes 1 to 3 pick a sex; any other value applies no sex filter.
    when(sex) {
        1 -> query.whereEqualTo("sex", Sex.Male.name)
        2 -> query.whereEqualTo("sex", Sex.Female.name)
        3 -> query.whereEqualTo("sex", Sex.Transgender.name)
    }

    // Codes 1 and 2 pick an account type; any other value applies no account filter.
    when(account) {
        1 -> query.whereEqualTo("account", Account.Talent.name)
        2 -> query.whereEqualTo("account", Account.Recruiter.name)
    }

    query.findInBackground { objects, e ->
        e?.let {
            when(it.code) {
                // `mode` is passed back unchanged so the caller can tell which search answered.
                ParseException.CONNECTION_FAILED -> callback.onFindUsersConnectionError(mode)
                else -> callback.onFindUsersUnknownError(mode)
            }
        } ?: objects.run {
            // An empty or null result goes to the no-results callback, never to success.
            if (isNullOrEmpty()) {
                callback.onFindUsersNoResults(mode)
            } else {
                callback.onFindUsersSuccess(objects, mode)
            }
        }
    }
}

fun saveAge() {
    // The age is derived only once, from the birth date, and only when no age is stored yet.
    // `saveEventually` retries the save when the device is offline.
    if (getCurrent()!!.hasBornAt && !getCurrent()!!.hasAge) {
        getCurrent()!!.age = getCurrent()!!.bornAt!!.age()
        getCurrent()!!.saveEventually()
    }
}

fun saveJobNotification() {
    // The default is written only when the field is absent, so a value the user set to false is
    // kept.
    if (!getCurrent()!!.hasNotificationJob) {
        getCurrent()!!.notificationJobEnabled = true
        getCurrent()!!.saveEventually()
    }
}

fun saveMessageNotification() {
    // Same rule as the job flag: fill the default only when the field is missing.
    if (!getCurrent()!!.hasNotificationMessage) {
        getCurrent()!!.notificationMessageEnabled = true
        getCurrent()!!.saveEventually()
    }
}

fun saveApplicationNotification() {
    // Same rule as the job flag: fill the default only when the field is missing.
    if (!getCurrent()!!.hasNotificationApplication) {
        getCurrent()!!.notificationApplicationEnabled = true
        getCurrent()!!.saveEventually()
    }
}

fun User.loadAvatar(callback: LoadAvatarCallback) {
    // A user without a `picture` file throws here. `findUsers` only returns users that have one.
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
