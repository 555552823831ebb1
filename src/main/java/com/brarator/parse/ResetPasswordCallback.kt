/*
 * Reports how a password reset ended: success, a connection error, or any other error.
 */
package com.brarator.parse

interface ResetPasswordCallback {
    fun onResetPasswordUnknownError()
    fun onResetPasswordSuccess()
    fun onResetPasswordConnectionError()
}
