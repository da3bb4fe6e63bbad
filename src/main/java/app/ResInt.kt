package app

import com.valvivel.telriren.R

/**
 * Device row warning icons.
 */
object ResInt {
    val connect_not_supported = R.drawable.connect_not_supported
    val connect_warning = R.drawable.connect_warning
}
