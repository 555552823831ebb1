/*
 * Four outcomes of fetching one User; success passes the fetched user.
 */
package com.brarator.parse

interface GetUserCallback {
    fun onGetUserSuccess(user: User)
    fun onGetUserNoResult()
    fun onGetUserConnectionError()
    fun onGetUserUnknownError()
}
