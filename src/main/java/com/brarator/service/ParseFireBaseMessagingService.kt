/*
 * Connects Firebase Cloud Messaging to Parse. Each new device token is saved through Installation.
 * Each incoming message's push_id, time, channel and data fields are passed to Parse's PushRouter.
 */
package com.brarator.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.brarator.parse.Installation
import com.parse.PushRouter
import org.json.JSONException
import org.json.JSONObject

class ParseFireBaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val CHANNEL: String = "channel"
        private const val DATA: String = "data"
        private const val PUSH_ID: String = "push_id"
        private const val TIME: String = "time"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        register(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Any key absent from the message's data map yields null here and is passed on as null.
        val pushId = remoteMessage.data[PUSH_ID]
        val pushTime = remoteMessage.data[TIME]
        val pushData = remoteMessage.data[DATA]
        val channel = remoteMessage.data[CHANNEL]

        var data: JSONObject? = null
        // Missing or malformed JSON leaves data null instead of throwing, and the push is still
        // routed.
        pushData?.let { data = try { JSONObject(it) } catch (ignored: JSONException) { null } }

        PushRouter.getInstance().handlePush(pushId, pushTime, channel, data)
    }

    private fun register(token: String) {
        Installation.saveDeviceToken(token)
    }
}
