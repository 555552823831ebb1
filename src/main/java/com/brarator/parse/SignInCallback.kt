/*
 * Reports how a sign-in ended: success, missing username or password, not found, connection or
 * other problem.
 */
package com.brarator.parse

interface SignInCallback {
    fun onSignInSuccess()
    fun onSignInPasswordMissing()
    fun onSignInConnectionProblem()
    fun onSignInNotFound()
    fun onSignInUnknownProblem()
    fun onSignInUsernameMissing()
}
