/*
 * Outcomes of deletePhoto: success, photo not found, connection failure or other error.
 */
package com.brarator.parse

interface DeletePhotoCallback {
    fun onDeletePhotoSuccess()
    fun onDeletePhotoNotFound()
    fun onDeletePhotoConnectionError()
    fun onDeletePhotoUnknownError()
}
