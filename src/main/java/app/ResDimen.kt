package app

import com.valvivel.telriren.R

/**
 * Device row dimensions.
 */
object ResDimen {
    val toggle_slide_offset = R.dimen.toggle_slide_offset
}
