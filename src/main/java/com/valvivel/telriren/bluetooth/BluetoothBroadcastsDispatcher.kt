/*
 * Passes each received broadcast intent straight to AppComponent.component.handleIntent; the
 * nullable context is never used.
 */
package com.valvivel.telriren.bluetooth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.valvivel.telriren.AppComponent

internal class BluetoothBroadcastsDispatcher : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        AppComponent.component.handleIntent(intent)
    }
}
