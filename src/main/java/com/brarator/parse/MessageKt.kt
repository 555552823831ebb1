package com.brarator.parse

import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.SaveCallback

// Send message

private const val KEY_CREATED_AT = "createdAt"

/**
 * The saved message is passed back on success so the caller can show it without fetching it again.
 */
fun saveMessage(text: String, id: String, callback: SaveMessageCallback) {
    val message = Message(text, id)
    message.saveInBackground(object : SaveCallback {
        override fun done(p0: ParseException?) {
            if (p0 == null) {
                callback.onSaveMessageSuccess(message)
            } else {
                if (p0.code == ParseException.CONNECTION_FAILED) {
                    callback.onSaveMessageConnectionProblem()
                } else {
                    callback.onSaveMessageUnknownProblem()
                }
            }
        }
    })
}

// Find messages

fun findMessages(skip: Int, mode: Int, ids: Array<String>, callback: FindMessagesCallback) {
    val q = ParseQuery.getQuery(Message::class.java)
    q.skip = skip
    q.limit = 30
    // Both from and to must be in ids, so passing the two users' ids gives the messages between
    // them in either direction.
    val users = ids.map { ParseObject.createWithoutData(User::class.java, it) }
    q.whereContainedIn(Message.KEY_TO, users)
    q.whereContainedIn(Message.KEY_FROM, users)
    // Newest first, 30 per page; skip 30 gives the second page.
    q.orderByDescending(KEY_CREATED_AT)
    q.findInBackground(object : FindCallback<Message> {
        override fun done(p0: MutableList<Message>?, p1: ParseException?) {
            if (p1 == null) {
                // A null or empty list with no error counts as no results.
                if (p0.isNullOrEmpty()) {
                    callback.onFindMessagesNoResults(mode)
                } else {
                    callback.onFindMessagesSuccess(p0!!, mode)
                }
            } else {
                // Only CONNECTION_FAILED gets its own callback; all other error codes are reported
                // as unknown.
                if (p1.code == ParseException.CONNECTION_FAILED) {
                    callback.onFindMessagesConnectionError(mode)
                } else {
                    callback.onFindMessagesUnknownError(mode)
                }
            }
        }
    })
}
