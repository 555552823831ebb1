/*
 * Outcomes of loadImage; success may receive null data, which is passed through.
 */
package com.brarator.parse

interface LoadImageCallback {
    fun onLoadImageSuccess(data: ByteArray?)
    fun onLoadImageConnectionError()
    fun onLoadImageUnknownError()
}
