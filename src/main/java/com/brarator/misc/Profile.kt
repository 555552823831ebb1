/*
 * Fixed set of profile roles; declaration order, not alphabetical, fixes each constant's ordinal.
 */
package com.brarator.misc

enum class Profile {
    Model,
    Actor,
    Comedian,
    Dancer,
    Singer,
    Musician,
    Artist,
    Stylist,
    Influencer,
    Photographer,
    Videographer,
    Author,
    MakeupArtist,
    Hairdresser,
    FitnessCoach,
    Athlete
}
