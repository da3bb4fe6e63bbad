package app.resources

import com.valvivel.telriren.R

/**
 * Small icons of the battery notifications, by device model (one placeholder for now).
 */
object ResInt {
    val DEFAULT_ICON = R.drawable.notification_small_icon
    val AIRPODS_1_2_ICON = R.drawable.notification_small_icon
    val AIRPODS_PRO_ICON = R.drawable.notification_small_icon
    val AIRPODS_3_ICON = R.drawable.notification_small_icon
}
