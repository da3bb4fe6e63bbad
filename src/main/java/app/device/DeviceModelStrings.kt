/*
 * Maps each device model to the string resource with its display name.
 */
package app.device

import com.valvivel.telriren.R

fun DeviceModel.getDisplayNameRes(): Int =
    when (this) {
        DeviceModel.UNSPECIFIED -> R.string.model_unspecified
        DeviceModel.AIRPODS_1_2 -> R.string.model_airpods_1_2
        DeviceModel.AIRPODS_PRO -> R.string.model_airpods_pro
        DeviceModel.AIRPODS_3 -> R.string.model_airpods_3
    }
