package com.brarator.parse

import com.parse.ParseException
import com.parse.SaveCallback

fun saveContact(subject: String,
                title: String,
                message: String,
                satisfaction: String,
                download: String,
                discovery: String,
                use: String,
                recommend: String, callback: SaveContactCallback) {
    val contact = Contact(subject, title, message, satisfaction, download, discovery, use, recommend)
    // The callback fires once; connection failure is split from all other errors.
    contact.saveInBackground(object : SaveCallback {
        override fun done(p0: ParseException?) {
            if (p0 == null) {
                callback.onSaveContactSuccess()
            } else {
                if (p0.code == ParseException.CONNECTION_FAILED) {
                    callback.onSaveContactConnectionProblem()
                } else {
                    callback.onSaveContactUnknownProblem()
                }
            }
        }
    })
}
