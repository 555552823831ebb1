/*
 * Outcomes of loading avatar bytes; success receives a non-null byte array.
 */
package com.brarator.parse

interface LoadAvatarCallback {
    fun onLoadAvatarSuccess(data: ByteArray)
    fun onLoadAvatarConnectionProblem()
    fun onLoadAvatarUnknownProblem()
}
