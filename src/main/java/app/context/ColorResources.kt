/*
 * Exposes colour resource ids as fixed values; each property gives the resource id, not a resolved
 * colour.
 */
package app.context

import com.valvivel.telriren.R

/**
 * Colours of the connect toggle's thumb.
 */
object ColorResources {
    val gradientStartColor = R.color.thumb_gradient_start
    val gradientEndColor = R.color.thumb_gradient_end
    val inactiveColor = R.color.thumb_inactive
    val onThumbColor = R.color.thumb_on
    val offThumbColor = R.color.thumb_off
    val activeColor = R.color.thumb_active
}
