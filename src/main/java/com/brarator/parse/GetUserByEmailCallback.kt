/*
 * Four outcomes of an email lookup; success carries no user object.
 */
package com.brarator.parse

interface GetUserByEmailCallback {
    fun onGetUserByEmailSuccess()
    fun onGetUserByEmailNoResults()
    fun onGetUserByEmailConnectionError()
    fun onGetUserByEmailUnknownError()
}
