/*
 * Models what the watch's main screen shows: either a tile or a titled list of tappable actions.
 * The tile carries battery levels for the left, right, case and phone, a connection flag and two
 * callbacks. The list carries a name used for reporting. WearTileViewModel defines equality by
 * hand over its data fields only, so two tiles built with fresh lambdas or a different statusText
 * compare equal and hash alike. ActionList and Action use data-class equality, which includes
 * their lambdas.
 */
package wear.main

import app.device.DeviceModel

sealed interface MainUiState {
    class WearTileViewModel(

        val modelIcon: DeviceModel?,
        val title: String,
        val batteryLeft: Float?,
        val batteryRight: Float?,
        val batteryCase: Float?,
        val batteryPhone: Float?,
        val connected: Boolean,
        val statusText: String?,
        val onToggle: () -> Unit,
        val onAppOpen: () -> Unit
    ) : MainUiState {
        /**
         * Holds the same constant on every instance and is not part of equals or hashCode.
         */
        val tileScreenName: String = "wearTileScreen"

        // statusText and the callbacks are left out of equality
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as WearTileViewModel

            if (modelIcon != other.modelIcon) return false
            if (title != other.title) return false
            if (batteryLeft != other.batteryLeft) return false
            if (batteryRight != other.batteryRight) return false
            if (batteryCase != other.batteryCase) return false
            if (batteryPhone != other.batteryPhone) return false
            return connected == other.connected
        }

        /**
         * Folds exactly the seven fields compared in equals with the usual 31 multiplier, with
         * null hashing to 0, so equal tiles always share a hash code.
         */
        override fun hashCode(): Int {
            var result = modelIcon?.hashCode() ?: 0
            result = 31 * result + title.hashCode()
            result = 31 * result + (batteryLeft?.hashCode() ?: 0)
            result = 31 * result + (batteryRight?.hashCode() ?: 0)
            result = 31 * result + (batteryCase?.hashCode() ?: 0)
            result = 31 * result + (batteryPhone?.hashCode() ?: 0)
            result = 31 * result + connected.hashCode()
            return result
        }

        /**
         * Unlike equals, prints every constructor property, including statusText and both lambdas.
         */
        override fun toString(): String =
            "WearTileViewModel(modelIcon=$modelIcon, title=$title, batteryLeft=$batteryLeft, batteryRight=$batteryRight" +
                ", batteryCase=$batteryCase, batteryPhone=$batteryPhone, connected=$connected, statusText=$statusText" +
                ", onToggle=$onToggle, onAppOpen=$onAppOpen)"
    }
    /**
     * nameForReporting tells which variant of the list is on screen, e.g. "wear connect wait" or
     * "empty items (NO_PAIRED_DEVICES)".
     */
    data class ActionList(
        val title: String,
        val description: String?,
        val actions: List<Action>,
        val nameForReporting: String
    ) : MainUiState {
        data class Action(
            val title: String,
            val selected: Boolean = false,
            val onAction: () -> Unit
        )
    }
}
