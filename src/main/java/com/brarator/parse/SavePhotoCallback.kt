/*
 * Reports how saving a photo ended; only the success method passes back the saved Photo.
 */
package com.brarator.parse

interface SavePhotoCallback {
    fun onSavePhotoUnknownError()
    fun onSavePhotoSuccess(photo: Photo)
    fun onSavePhotoConnectionError()

}
