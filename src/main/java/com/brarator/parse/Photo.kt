/*
 * Stores user photos on the server as a full image plus a thumbnail, and wraps the background
 * calls that find, save, fetch, delete and download them. The Photo subclass fills user, image and
 * thumbnail only in its byte-array constructor, which ties a new photo to the current user with an
 * ACL that lets everyone read it and only that user write it. Each top-level function starts one
 * background request and turns its result into a call to one method of its callback interface.
 * CONNECTION_FAILED is handled apart from other errors, and so is OBJECT_NOT_FOUND for get and
 * delete.
 */
package com.brarator.parse

import com.parse.DeleteCallback
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.GetDataCallback
import com.parse.ParseACL
import com.parse.ParseClassName
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.SaveCallback

@ParseClassName("Photo")
class Photo(): ParseObject() {

    companion object {
        private const val KEY_IMAGE = "image"
        private const val KEY_THUMBNAIL = "thumbnail"
        const val KEY_USER = "user"
        private const val IMAGE_NAME = "image.jpg"
        private const val THUMBNAIL_NAME = "thumbnail.jpg"
    }

    /**
     * The getters here throw on a missing field because of the non-null casts.
     */
    var user: User
    get() {
        return getParseUser(KEY_USER) as User
    }

    private set(value) {
        put(KEY_USER, value)
    }

    var image: ParseFile
    get() {
        return getParseFile(KEY_IMAGE) as ParseFile
    }

    private set(value) {
        put(KEY_IMAGE, value)
    }

    var thumbnail: ParseFile
    get() {
        return getParseFile(KEY_THUMBNAIL) as ParseFile
    }

    private set(value) {
        put(KEY_THUMBNAIL, value)
    }

    /**
     * Both file names get a millisecond timestamp prefix; at time 123 ms they would be
     * 123_image.jpg and 123_thumbnail.jpg. The two calls can read different milliseconds.
     */
    constructor(img: ByteArray, thumb: ByteArray) : this() {
        // Throws before any field is set if there is no current user.
        user = current!!
        image = ParseFile("${System.currentTimeMillis()}_$IMAGE_NAME", img)
        thumbnail = ParseFile("${System.currentTimeMillis()}_$THUMBNAIL_NAME", thumb)
        // The ACL is built after user is set because setWriteAccess reads user back through its
        // getter. It grants write to the owner and read to everyone.
        acl = ParseACL()
        acl?.setWriteAccess(user, true)
        acl?.setPublicReadAccess(true)
    }
}

private const val KEY_CREATED_AT = "createdAt"

// Photos of the user with the given id, or of the current user when no id is given
fun findPhotos(skip: Int, mode: Int, id: String?, callback: FindPhotosCallback) {
    ParseQuery.getQuery(Photo::class.java).apply {
        this.skip = skip
        // Pages hold 16 photos, so skip 32 returns the third page, newest first.
        limit = 16
        whereEqualTo(Photo.KEY_USER, id?.let { ParseObject.createWithoutData(User::class.java, it) } ?: current)
        orderByDescending(KEY_CREATED_AT)
    }.findInBackground(object : FindCallback<Photo> {
        override fun done(list: List<Photo>?, e: ParseException?) {
            when {
                e == null -> when {
                    // Null and empty lists both count as no results.
                    list == null || list.isEmpty() -> callback.onFindPhotosNoResults(mode)
                    else -> callback.onFindPhotosSuccess(list, mode)
                }
                e.code == ParseException.CONNECTION_FAILED -> callback.onFindPhotosConnectionError(mode)
                else -> callback.onFindPhotosUnknownError(mode)
            }
        }
    })
}

fun savePhoto(imageData: ByteArray, thumbData: ByteArray, callback: SavePhotoCallback) {
    Photo(imageData, thumbData).run {
        saveInBackground(object : SaveCallback {
            override fun done(e: ParseException?) = when {
                // this@run is the Photo being saved; it is passed back so the caller receives the
                // object with its new id.
                e == null -> callback.onSavePhotoSuccess(this@run)
                e.code == ParseException.CONNECTION_FAILED -> callback.onSavePhotoConnectionError()
                else -> callback.onSavePhotoUnknownError()
            }
        })
    }
}

fun getPhoto(id: String, callback: GetPhotoCallback) {
    ParseQuery.getQuery(Photo::class.java).getInBackground(id, object : GetCallback<Photo> {
        override fun done(photo: Photo?, e: ParseException?) {
            when {
                // A missing object arrives as an error carrying OBJECT_NOT_FOUND, handled below,
                // so the success branch dereferences photo with !!.
                e == null -> callback.onGetPhotoSuccess(photo!!)
                e.code == ParseException.CONNECTION_FAILED -> callback.onGetPhotoConnectionError()
                e.code == ParseException.OBJECT_NOT_FOUND -> callback.onGetPhotoNoResult()
                else -> callback.onGetPhotoUnknownError()
            }
        }
    })
}

fun deletePhoto(id: String, callback: DeletePhotoCallback) {
    // Deletes through a pointer built from the id alone, with no fetch first; the server applies
    // the photo's ACL to decide whether the current user may delete it.
    ParseObject.createWithoutData(Photo::class.java, id).apply {
        deleteInBackground(object : DeleteCallback {
            override fun done(e: ParseException?) = when {
                e == null -> callback.onDeletePhotoSuccess()
                e.code == ParseException.CONNECTION_FAILED -> callback.onDeletePhotoConnectionError()
                e.code == ParseException.OBJECT_NOT_FOUND -> callback.onDeletePhotoNotFound()
                else -> callback.onDeletePhotoUnknownError()
            }
        })
    }
}

/**
 * Downloads the full image, not the thumbnail, and the image getter throws if that field is unset.
 * bs may be null and is passed on as it is.
 */
fun loadImage(photo: Photo, callback: LoadImageCallback) {
    photo.image.getDataInBackground(object : GetDataCallback {
        override fun done(bs: ByteArray?, e: ParseException?) = when {
            e == null -> callback.onLoadImageSuccess(bs)
            e.code == ParseException.CONNECTION_FAILED -> callback.onLoadImageConnectionError()
            else -> callback.onLoadImageUnknownError()
        }
    })
}
