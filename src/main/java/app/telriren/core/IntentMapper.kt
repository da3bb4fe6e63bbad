/*
 * Translates an IntentTarget into a concrete Intent through the factory. The when is an
 * expression, so every new target needs a branch.
 */
package app.telriren.core

import android.content.Context
import android.content.Intent
import app.intents.IntentTarget

/**
 * Maps an [IntentTarget] to the matching intent
 */
fun IntentFactory.intentFor(context: Context, intent: IntentTarget): Intent = when (intent) {
    IntentTarget.BLUETOOTH_SETTINGS -> bluetoothSettingsIntent()
    IntentTarget.BLUETOOTH_ENABLE -> enableBluetoothIntent()
    IntentTarget.APP_MAIN_SCREEN -> mainIntent(context)
}
