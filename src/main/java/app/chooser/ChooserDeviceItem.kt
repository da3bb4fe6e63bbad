/*
 * Holds the state of one device row in the chooser list: the device, its model, selection,
 * connection, toggle, battery, refresh and signal flags, a hint and an optional warning. Equality
 * and hashing are written by hand over all ten fields, so list diffing treats a change in any of
 * them as changed content. The toggleState field has the type app.chooser.ConnectionState, which
 * differs from the app.device.ConnectionState type of connectionState.
 */
package app.chooser

import app.battery.FusedBatteryInfo
import app.bluetooth.BtDevice
import app.device.ConnectionState
import app.device.DeviceModel

class ChooserDeviceItem(
    val device: BtDevice,
    val model: DeviceModel,
    val isSelected: Boolean,
    private val connectionState: ConnectionState,
    val toggleState: app.chooser.ConnectionState,
    val batteryInfo: FusedBatteryInfo?,
    val isRefreshing: Boolean,
    val isSignalLocated: Boolean,
    val hint: String,
    val warning: WarningType?
) : ChooserItem {

    /**
     * Compares every field, including the private connectionState, so two rows for the same device
     * differ whenever any shown state differs.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ChooserDeviceItem) return false
        if (device != other.device) return false
        if (model != other.model) return false
        if (isSelected != other.isSelected) return false
        if (connectionState != other.connectionState) return false
        if (toggleState != other.toggleState) return false
        if (batteryInfo != other.batteryInfo) return false
        if (isRefreshing != other.isRefreshing) return false
        if (isSignalLocated != other.isSignalLocated) return false
        if (hint != other.hint) return false
        // The warning field is compared by identity rather than equals. Two distinct warning
        // objects make the items unequal even if the objects themselves are equal.
        if (warning !== other.warning) return false

        return true
    }

    /**
     * Combines the same ten fields as equals, multiplying by 31 at each step, with null battery
     * info or a null warning contributing 0.
     */
    override fun hashCode(): Int {
        var result = device.hashCode()
        result = 31 * result + model.hashCode()
        result = 31 * result + isSelected.hashCode()
        result = 31 * result + connectionState.hashCode()
        result = 31 * result + toggleState.hashCode()
        result = 31 * result + (batteryInfo?.hashCode() ?: 0)
        result = 31 * result + isRefreshing.hashCode()
        result = 31 * result + isSignalLocated.hashCode()
        result = 31 * result + hint.hashCode()
        result = 31 * result + (warning?.hashCode() ?: 0)
        return result
    }

    /**
     * The boolean fields are printed under shortened labels such as selected= and refreshing=.
     */
    override fun toString(): String {
        return "ChooserDeviceItem(device=$device, model=$model, selected=$isSelected, connectionState=$connectionState, toggleState=$toggleState, batteryInfo=$batteryInfo, refreshing=$isRefreshing, signalLocated=$isSignalLocated, hint=$hint, warning=$warning)"
    }
}
