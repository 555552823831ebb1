/*
 * Reports how saving a profile ended, with separate methods for a missing or taken username, a
 * missing, invalid or taken email, and connection or other problems.
 */
package com.brarator.parse

interface SaveProfileCallback {
    fun onSaveProfileUsernameTaken()
    fun onSaveProfileInvalidEmail()
    fun onSaveProfileUsernameMissing()
    fun onSaveProfileUnknownProblem()
    fun onSaveProfileEmailTaken()
    fun onSaveProfileEmailMissing()
    fun onSaveProfileSuccess()
    fun onSaveProfileConnectionProblem()
}
