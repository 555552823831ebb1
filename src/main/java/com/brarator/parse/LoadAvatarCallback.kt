package com.brarator.parse

interface LoadAvatarCallback {
    /**
     * Data may be null even on success.
     */
    fun onLoadAvatarSuccess(data: ByteArray?)
    fun onLoadAvatarConnectionProblem()
    fun onLoadAvatarUnknownProblem()
}
