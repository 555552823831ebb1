/*
 * Reports how saving a message ended; only the success method passes back the saved Message.
 */
package com.brarator.parse

interface SaveMessageCallback {
    fun onSaveMessageSuccess(message: Message)
    fun onSaveMessageUnknownProblem()
    fun onSaveMessageConnectionProblem()
}
