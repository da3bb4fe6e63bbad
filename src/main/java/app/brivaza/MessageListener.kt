/*
 * Receives wearable messages and hands each message's path and raw bytes to MessageRouter; the
 * data-change and destroy callbacks do nothing.
 */
package app.brivaza

import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.MessageEvent

class MessageListener(
    private val messageConsumer: MessageRouter,
) {
    // Data events are ignored.
    fun onDataChanged(dataEvents: DataEventBuffer) {}

    fun onDestroy() {}

    fun onMessageReceived(messageEvent: MessageEvent) {
        val path: String = messageEvent.path
        val data: ByteArray = messageEvent.data
        messageConsumer.route(path, data)
    }
}
