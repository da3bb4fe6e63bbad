package tile

import app.bluetooth.DeviceCategory
import app.device.DeviceModel
import com.valvivel.telriren.R

/**
 * Icon resources for the tile and for device rows: by model when one is known, else by the
 * Bluetooth class of the device.
 */
class TileIconMapper {
    val iconRes: Int = R.drawable.tile_icon

    fun getModelIcon(model: DeviceModel): Int? = if (model.isAirPods) R.drawable.airpods else null

    fun getTypeIcon(type: DeviceCategory): Int = when (type) {
        DeviceCategory.AUDIO_VIDEO -> R.drawable.headset
        else -> R.drawable.bluetooth_device
    }
}
