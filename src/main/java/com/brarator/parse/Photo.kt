package com.brarator.parse

import com.parse.ParseACL
import com.parse.ParseClassName
import com.parse.ParseFile
import com.parse.ParseObject

@ParseClassName("Photo")
class Photo: ParseObject() {

    companion object {
        private const val KEY_IMAGE = "image"
        private const val KEY_THUMBNAIL = "thumbnail"
        const val KEY_USER = "user"
        private const val IMAGE_NAME = "image.jpg"
        private const val THUMBNAIL_NAME = "thumbnail.jpg"
    }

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
     * Requires a logged-in user. The current time prefixes both file names so repeated uploads get
     * different names.
     */
    constructor(img: ByteArray, thumb: ByteArray) : this() {
        user = getCurrent()!!
        image = ParseFile("${System.currentTimeMillis()}_image.jpg", img)
        thumbnail = ParseFile("${System.currentTimeMillis()}_thumbnail.jpg", thumb)
        // Anyone can read the photo; only the owning user gets write access.
        ACL = ParseACL()
        ACL?.setWriteAccess(user, true)
        ACL?.setPublicReadAccess(true)
    }
}
