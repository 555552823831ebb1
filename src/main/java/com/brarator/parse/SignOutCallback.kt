/*
 * Reports how a sign-out ended, though its methods are named LogOut: success, connection or other
 * problem.
 */
package com.brarator.parse

interface SignOutCallback {
    fun onLogOutConnectionProblem()
    fun onLogOutSuccess()
    fun onLogOutUnknownProblem()
}
