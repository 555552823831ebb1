/*
 * Maps the server's Chat class onto a ParseObject subclass and pages through the chats that
 * include the current user. findChats builds a query for up to twelve chats, pulls in each chat's
 * last message with its sender and recipient in the same fetch, sorts by most recent update and
 * runs the query in the background. The outcome is routed to one FindChatsCallback method, and the
 * caller's mode is passed back unchanged.
 */
package com.brarator.parse

import com.parse.FindCallback
import com.parse.ParseClassName
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery

@ParseClassName("Chat")
class Chat: ParseObject() {

    companion object {
        private const val KEY_USERS_LIST = "usersList"
        private const val KEY_LAST_MESSAGE = "lastMessage"
        private const val KEY_LAST_MESSAGE_FROM = "lastMessage.from"
        private const val KEY_LAST_MESSAGE_TO = "lastMessage.to"
        private const val KEY_UPDATED_AT = "updatedAt"

        /**
         * skip is the number of chats already loaded, so with pages of 12, skip 24 asks for the
         * third page. mode plays no part in the query; it is only echoed to the callback.
         */
        fun findChats(skip: Int, mode: Int, callback: FindChatsCallback) {
            val q = ParseQuery.getQuery(Chat::class.java)
            q.skip = skip
            q.limit = 12
            // Matches chats whose usersList contains the current user's id; current must not
            // return null or the non-null assertion throws.
            q.whereContainedIn(KEY_USERS_LIST, listOf(current!!.objectId))
            q.include(KEY_LAST_MESSAGE)
            // The dotted include paths also fetch the from and to users of lastMessage, so
            // Message.from and Message.to are loaded along with each chat.
            q.include(KEY_LAST_MESSAGE_FROM)
            q.include(KEY_LAST_MESSAGE_TO)
            // Most recently updated chats come first, so skip counts from the newest.
            q.orderByDescending(KEY_UPDATED_AT)
            q.findInBackground(object : FindCallback<Chat> {
                override fun done(chats: MutableList<Chat>?, e: ParseException?) {
                    if (e == null) {
                        // A null list and an empty list both go to the no-results callback.
                        if (chats.isNullOrEmpty()) {
                            callback.onFindChatsNoResults(mode)
                        } else {
                            callback.onFindChatsSuccess(chats, mode)
                        }
                    } else {
                        // Only CONNECTION_FAILED gets its own callback; every other error code
                        // goes to the unknown-error one.
                        if (e.code == ParseException.CONNECTION_FAILED) {
                            callback.onFindChatsConnectionError(mode)
                        } else {
                            callback.onFindChatsUnknownError(mode)
                        }
                    }
                }
            })
        }
    }

    /**
     * The non-null cast throws if lastMessage is unset on this chat.
     */
    val lastMessage: Message
    get() {
        return getParseObject(KEY_LAST_MESSAGE) as Message
    }

    /**
     * Throws on the cast if usersList is missing from the object.
     */
    val usersList: List<String>
        get() {
            return getList<String>(KEY_USERS_LIST) as List<String>
        }

    interface FindChatsCallback {
        fun onFindChatsSuccess(chats: List<Chat>, query: Int)
        fun onFindChatsNoResults(query: Int)
        fun onFindChatsConnectionError(query: Int)
        fun onFindChatsUnknownError(query: Int)
    }
}
