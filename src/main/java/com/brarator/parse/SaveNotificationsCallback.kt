/*
 * Reports how saving notifications ended: success, a connection problem, or any other problem.
 */
package com.brarator.parse

interface SaveNotificationsCallback {
    fun onSaveNotificationsUnknownProblem()
    fun onSaveNotificationsSuccess()
    fun onSaveNotificationsConnectionProblem()

}
