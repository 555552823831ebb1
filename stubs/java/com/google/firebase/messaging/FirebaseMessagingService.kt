// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which is not served here: a plain
// bound-less Service whose onNewToken/onMessageReceived do nothing until a subclass overrides them;
// nothing calls them except the app's own code or a test.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
