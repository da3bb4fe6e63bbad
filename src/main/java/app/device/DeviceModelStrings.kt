package app.device

import app.resources.LabeledBitmap

fun DeviceModel.getDisplayNameRes(): Int =
    when (this) {
        DeviceModel.UNSPECIFIED -> LabeledBitmap.MODEL_UNSPECIFIED
        DeviceModel.AIRPODS_1_2 -> LabeledBitmap.MODEL_AIRPODS_1_2
        DeviceModel.AIRPODS_PRO -> LabeledBitmap.MODEL_AIRPODS_PRO
        DeviceModel.AIRPODS_3 -> LabeledBitmap.MODEL_AIRPODS_3
    }
