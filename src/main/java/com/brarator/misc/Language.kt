/*
 * Fixed set of selectable languages, declared in alphabetical order.
 */
package com.brarator.misc

enum class Language {
    Arabic,
    Chinese,
    Dutch,
    English,
    French,
    German,
    Greek,
    Hindi,
    Japanese,
    Korean,
    Portuguese,
    Russian,
    Spanish,
    Turkish
}
