/*
 * Builds a Contact object from a feedback form's answers and saves it to the server in the
 * background. The secondary constructor puts each answer under its own key, links the current user
 * and sets an ACL that denies public read and write. saveContact creates that object, starts the
 * save and reports the result through one of three SaveContactCallback methods, telling a failed
 * connection apart from any other error.
 */
package com.brarator.parse

import com.parse.ParseACL
import com.parse.ParseClassName
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.SaveCallback

@ParseClassName("Contact")
class Contact() : ParseObject() {

    companion object {
        private const val KEY_USER = "user"
        private const val KEY_SUBJECT = "subject"
        private const val KEY_TITLE = "title"
        private const val KEY_MESSAGE = "message"
        private const val KEY_SATISFACTION = "satisfaction"
        private const val KEY_DOWNLOAD = "download"
        private const val KEY_DISCOVERY = "discovery"
        private const val KEY_USE = "use"
        private const val KEY_RECOMMENDATION = "recommendation"
    }

    /**
     * Stores the form answers plus the current user; current must not return null.
     */
    constructor(subject: String,
                title: String,
                message: String,
                satisfaction: String,
                download: String,
                discovery: String,
                use: String,
                recommend: String) : this() {
        put(KEY_SUBJECT, subject)
        put(KEY_TITLE, title)
        put(KEY_MESSAGE, message)
        put(KEY_SATISFACTION, satisfaction)
        put(KEY_DOWNLOAD, download)
        put(KEY_DISCOVERY, discovery)
        put(KEY_USE, use)
        put(KEY_RECOMMENDATION, recommend)
        put(KEY_USER, current!!)
        // A fresh ACL has no entries and grants no user access, so once saved, no client user can
        // read or change the object, including the sender.
        acl = ParseACL()
        acl?.setPublicWriteAccess(false)
        acl?.setPublicReadAccess(false)
    }

}

/**
 * Takes the form answers in the same order as the Contact constructor, and all of them are stored
 * as strings.
 */
fun saveContact(subject: String,
                title: String,
                message: String,
                satisfaction: String,
                download: String,
                discovery: String,
                use: String,
                recommend: String, callback: SaveContactCallback) {
    val contact = Contact(subject, title, message, satisfaction, download, discovery, use, recommend)
    contact.saveInBackground(object : SaveCallback {
        override fun done(e: ParseException?) {
            if (e == null) {
                callback.onSaveContactSuccess()
            } else {
                // CONNECTION_FAILED gets its own callback; other error codes fall to the
                // unknown-problem one.
                if (e.code == ParseException.CONNECTION_FAILED) {
                    callback.onSaveContactConnectionProblem()
                } else {
                    callback.onSaveContactUnknownProblem()
                }
            }
        }
    })
}
