// Stand-in for Firebase Cloud Messaging's RemoteMessage, which is not served here: a push message
// reduced to its data map; it can be built from a map (e.g. in a test) and handed to the service.
package com.google.firebase.messaging

class RemoteMessage(data: Map<String, String>) {
    val data: Map<String, String> = LinkedHashMap(data)
}
