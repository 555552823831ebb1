/*
 * Outcomes of getPhoto; a missing object id reaches onGetPhotoNoResult.
 */
package com.brarator.parse

interface GetPhotoCallback {
    fun onGetPhotoSuccess(photo: Photo)
    fun onGetPhotoNoResult()
    fun onGetPhotoConnectionError()
    fun onGetPhotoUnknownError()
}
