/*
 * Reports how saving a password ended: success, a connection problem, or any other problem.
 */
package com.brarator.parse

interface SavePasswordCallback {
    fun onSavePasswordUnknownProblem()
    fun onSavePasswordConnectionProblem()
    fun onSavePasswordSuccess()
}
