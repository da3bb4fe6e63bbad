package tiles

import app.bluetooth.BtDevice
import app.intents.IntentTarget

/**
 * A request to show a screen, collected by the resumed activity.
 */
sealed class TileAction {
    data class Navigate(val target: IntentTarget) : TileAction()
    data class Open(val device: BtDevice) : TileAction()
}
