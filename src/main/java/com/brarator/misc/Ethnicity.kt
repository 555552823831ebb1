/*
 * Seventeen ethnicity constants; declaration order sets each ordinal, so inserting or reordering
 * entries shifts ordinal values.
 */
package com.brarator.misc

enum class Ethnicity {
    European,
    Caucasian,
    Indian,
    African,
    Hispanic,
    Latino,
    Caribbean,
    Mixed,
    Asian,
    SouthAsian,
    EastAsian,
    NorthAfrican,
    MiddleEastern,
    NativeAmerican,
    AfricanAmerican,
    Scandinavian,
    Other
}
