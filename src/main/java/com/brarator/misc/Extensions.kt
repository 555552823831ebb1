/*
 * Formats places and dates into display strings and validates email, username and password input.
 * Legacy Date getters give a zero-based month and a year minus 1900, so each date helper adds one
 * and 1900.
 */
package com.brarator.misc

import android.content.Context
import com.google.android.libraries.places.api.model.Place
import com.brarator.R
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import org.threeten.bp.LocalDate
import org.threeten.bp.Period

// java.util.Date.getYear() counts years from 1900
private const val YEAR_OFFSET = 1900
private const val PLACE_FORMAT = "%s\n%s"
private const val DATE_FORMAT = "%d - %d - %d"

fun Place.formatPlace(): String = String.format(PLACE_FORMAT, name, address)

fun Map<String, String?>.formatPlace(): String =
    String.format(PLACE_FORMAT, this["name"], this["address"])

/**
 * Gives day - month - year, so 5 March 2020 becomes 5 - 3 - 2020.
 */
fun Date.formatDate(): String =
    String.format(Locale.getDefault(), DATE_FORMAT, date, month.inc(), year.plus(YEAR_OFFSET))

fun Date.formatDateWithAge(context: Context): String = String.format(
    Locale.getDefault(),
    context.getString(R.string.text_placeholder_birth_date_age),
    date,
    month.inc(),
    year.plus(YEAR_OFFSET),
    this.age()
)

fun String.isValidEmail(): Boolean =
    Pattern.compile(
        "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}\$",
        Pattern.CASE_INSENSITIVE
    ).matcher(this).matches()

/**
 * Accepts 2 to 25 letters, digits, dots or underscores, with no dot or underscore at either end
 * and none in a row, so a..b fails.
 */
fun String.isValidUsername(): Boolean =
    Pattern.compile("^(?=.{2,25}\$)(?![_.])(?!.*[_.]{2})[a-zA-Z0-9._]+(?<![_.])\$")
        .matcher(this).matches()


fun String.isValidPassword(): Boolean = this.length >= 6

/**
 * Counts full years elapsed up to today, so a birthday still ahead this year is not counted.
 */
fun Date.age(): Int {
    val birth = LocalDate.of(this.year.plus(YEAR_OFFSET), this.month.inc(), this.date)
    val now = LocalDate.now()
    return Period.between(birth, now).years
}
