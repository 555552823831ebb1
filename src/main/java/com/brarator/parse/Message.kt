package com.brarator.parse

import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName("Message")
class Message() : ParseObject() {

    companion object {
        private const val KEY_TEXT = "text"
        const val KEY_FROM = "from"
        const val KEY_TO = "to"
    }

    /**
     * id is the recipient user's objectId; the recipient is a pointer built without fetching its
     * data.
     */
    constructor(text: String, id: String) : this() {
        this.text = text
        // Requires a logged-in user, or the non-null assertion throws.
        from = current!!
        val user = User::class.java
        to = ParseObject.createWithoutData(user, id) as User
    }

    var text: String
        get() {
            // Throws if text is missing, because a null cannot be cast to String.
            return getString(KEY_TEXT) as String
        }
        set(value) {
            put(KEY_TEXT, value)
        }

    var from: User
        get() {
            // The cast needs User to be the registered user subclass.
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
