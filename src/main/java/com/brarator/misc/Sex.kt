/*
 * Three fixed sex options; their ordinals follow the declared order.
 */
package com.brarator.misc

enum class Sex {
    Male,
    Female,
    Transgender
}
