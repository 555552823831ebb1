/*
 * Four outcomes of a user lookup, each carrying an Int query value.
 */
package com.brarator.parse

interface FindUsersCallback {
    fun onFindUsersSuccess(result: List<User>, query: Int)
    fun onFindUsersNoResults(query: Int)
    fun onFindUsersConnectionError(query: Int)
    fun onFindUsersUnknownError(query: Int)
}
