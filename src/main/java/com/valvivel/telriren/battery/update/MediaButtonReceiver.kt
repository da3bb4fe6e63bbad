/*
 * Forwards every broadcast it receives, unchanged, to AppComponent.component.handleIntent and
 * ignores the context argument.
 */
package com.valvivel.telriren.battery.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.valvivel.telriren.AppComponent

internal class MediaButtonReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AppComponent.component.handleIntent(intent)
    }
}
