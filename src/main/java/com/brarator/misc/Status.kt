/*
 * Fixed set of relationship status values, with ordinals in declared order.
 */
package com.brarator.misc

enum class Status {
    Single,
    Married,
    Engaged,
    Relationship,
    Divorced,
    Separated,
    Widowed
}
