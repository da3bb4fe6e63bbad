package app

import com.valvivel.telriren.R

/**
 * Device row colours.
 */
object ColorResources {
    val highlight = R.color.battery_highlight
}
