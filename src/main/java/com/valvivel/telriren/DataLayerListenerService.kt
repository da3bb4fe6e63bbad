/*
 * Forwards wearable messages and data changes to a listener from AppComponent, after the base
 * service has handled each one. The listener is built lazily, so the component is first needed
 * when an event or onDestroy arrives.
 */
package com.valvivel.telriren

import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import app.brivaza.MessageListener

class DataLayerListenerService : WearableListenerService() {
    private val listener: MessageListener by lazy {
        AppComponent.component.createDataLayerListener(this)
    }

    override fun onMessageReceived(messageEvent: MessageEvent) {
        super.onMessageReceived(messageEvent)
        listener.onMessageReceived(messageEvent)
    }

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        super.onDataChanged(dataEvents)
        listener.onDataChanged(dataEvents)
    }

    override fun onDestroy() {
        super.onDestroy()
        listener.onDestroy()
    }
}
