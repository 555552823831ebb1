/*
 * Reports how saving a contact ended: success, a connection problem, or any other problem.
 */
package com.brarator.parse

interface SaveContactCallback {
    fun onSaveContactConnectionProblem()
    fun onSaveContactUnknownProblem()
    fun onSaveContactSuccess()
}
