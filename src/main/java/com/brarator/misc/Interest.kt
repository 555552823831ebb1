/*
 * Fixed set of interest categories; declaration order sets each ordinal, so inserting or moving a
 * constant shifts every later ordinal.
 */
package com.brarator.misc

enum class Interest {
    Beauty,
    Boudoir,
    Body,
    Commercial,
    CosPlay,
    Dance,
    Details,
    Drawings,
    Duo,
    Erotic,
    Fashion,
    Fitness,
    Glamour,
    Indoor,
    Lifestyle,
    Lingerie,
    Magazine,
    Modeling,
    Nude,
    Outdoor,
    Paint,
    PinUp,
    Polaroid,
    Portrait,
    Portfolio,
    Runway,
    Studio,
    Swimwear,
    Topless,
    Underwear,
    VideoClip
}
