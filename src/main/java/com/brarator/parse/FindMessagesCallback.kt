/*
 * Outcomes of findMessages; each method gets the caller's mode back as query.
 */
package com.brarator.parse

interface FindMessagesCallback {
    fun onFindMessagesSuccess(messages: List<Message>, query: Int)
    fun onFindMessagesNoResults(query: Int)
    fun onFindMessagesConnectionError(query: Int)
    fun onFindMessagesUnknownError(query: Int)
}
