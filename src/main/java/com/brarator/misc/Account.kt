/*
 * Enumerates two account kinds, Talent and Recruiter, as fixed constants.
 */
package com.brarator.misc

enum class Account {
    Talent,
    Recruiter
}
