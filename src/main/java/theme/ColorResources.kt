package theme

import com.valvivel.telriren.R

/**
 * Colours of the scanning animation.
 */
object ColorResources {
    val gradientStart = R.color.scan_gradient_start
    val gradientEnd = R.color.scan_gradient_end
    val dot = R.color.scan_dot
}
