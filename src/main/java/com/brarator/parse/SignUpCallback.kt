/*
 * Reports how a sign-up ended, with the same username and email cases as SaveProfileCallback plus
 * a missing password.
 */
package com.brarator.parse

interface SignUpCallback {
    fun onSignUpPasswordMissing()
    fun onSignUpEmailTaken()
    fun onSignUpSuccess()
    fun onSignUpUsernameTaken()
    fun onSignUpInvalidEmail()
    fun onSignUpUnknownProblem()
    fun onSignUpUsernameMissing()
    fun onSignUpConnectionProblem()
    fun onSignUpEmailMissing()
}
