/*
 * Outcomes of findPhotos; a null or empty result goes to onFindPhotosNoResults.
 */
package com.brarator.parse

interface FindPhotosCallback {
    fun onFindPhotosSuccess(result: List<Photo>, query: Int)
    fun onFindPhotosNoResults(query: Int)
    fun onFindPhotosConnectionError(query: Int)
    fun onFindPhotosUnknownError(query: Int)
}
