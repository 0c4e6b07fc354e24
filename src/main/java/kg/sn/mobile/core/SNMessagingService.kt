/*
 * Forwards FCM token changes and incoming message data to PushBridge, passing the application
 * context.
 */
package kg.sn.mobile.core

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Передает события FCM в PushBridge. */
class SNMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = PushBridge.tokenChanged(applicationContext, token)

    /**
     * Only the data map of the message reaches PushBridge.
     */
    override fun onMessageReceived(message: RemoteMessage) =
        PushBridge.received(applicationContext, message.data)
}
