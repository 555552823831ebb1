/*
 * Models a chat message between two users and provides background operations to send and load
 * messages. The secondary constructor sets the text, makes the current user the sender and makes
 * the recipient a pointer built from an id alone. saveMessage sends one message and hands the
 * saved object back on success. findMessages loads a page of thirty messages whose sender and
 * recipient are both among the given user ids, newest first, and adds a no-results case to the
 * success, connection-failure and other-error split that both functions use.
 */
package com.brarator.parse

import com.parse.FindCallback
import com.parse.ParseClassName
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.SaveCallback

@ParseClassName("Message")
class Message() : ParseObject() {

    companion object {
        private const val KEY_TEXT = "text"
        /**
         * These keys are not private because findMessages below uses them in its query.
         */
        const val KEY_FROM = "from"
        const val KEY_TO = "to"
    }

    /**
     * id is the recipient's User objectId, and createWithoutData makes a pointer to that user
     * without fetching it. The constructor throws if there is no current user.
     */
    constructor(text: String, id: String) : this() {
        this.text = text
        from = current!!
        to = ParseObject.createWithoutData(User::class.java, id)
    }

    var text: String
        get() {
            // The non-null cast throws when text is unset on this object.
            return getString(KEY_TEXT) as String
        }
        set(value) {
            put(KEY_TEXT, value)
        }

    var from: User
        get() {
            // Throws when from is missing; a pointer that was not fetched or included still casts,
            // but its other fields are not loaded.
            return getParseUser(KEY_FROM) as User
        }
        set(value) {
            put(KEY_FROM, value)
        }

    var to: User
        get() {
            return getParseUser(KEY_TO) as User
        }
        set(value) {
            put(KEY_TO, value)
        }
}

// Send message

private const val KEY_CREATED_AT = "createdAt"

/**
 * The message is passed to onSaveMessageSuccess only after the save completes, so by then it
 * carries its server objectId.
 */
fun saveMessage(text: String, id: String, callback: SaveMessageCallback) {
    val message = Message(text, id)
    message.saveInBackground(object : SaveCallback {
        override fun done(e: ParseException?) {
            if (e == null) {
                callback.onSaveMessageSuccess(message)
            } else {
                if (e.code == ParseException.CONNECTION_FAILED) {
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
    // Each id becomes a User pointer, and the same list constrains both to and from.
    val users = ids.map { ParseObject.createWithoutData(User::class.java, it) }
    q.whereContainedIn(Message.KEY_TO, users)
    // With ids [A, B], messages from A to B and from B to A match, and so would A to A or B to B,
    // because each field is checked on its own.
    q.whereContainedIn(Message.KEY_FROM, users)
    // Results are newest first, so skip 30 returns the second page of thirty.
    q.orderByDescending(KEY_CREATED_AT)
    q.findInBackground(object : FindCallback<Message> {
        override fun done(messages: MutableList<Message>?, e: ParseException?) {
            if (e == null) {
                if (messages.isNullOrEmpty()) {
                    callback.onFindMessagesNoResults(mode)
                } else {
                    callback.onFindMessagesSuccess(messages, mode)
                }
            } else {
                if (e.code == ParseException.CONNECTION_FAILED) {
                    callback.onFindMessagesConnectionError(mode)
                } else {
                    callback.onFindMessagesUnknownError(mode)
                }
            }
        }
    })
}
