package app.resources

import com.valvivel.telriren.R

/**
 * Names of the battery notification channels.
 */
object ChannelNames {
    val LOW_BATTERY = R.string.channel_low_battery
    val DISCHARGE = R.string.channel_discharge
}
