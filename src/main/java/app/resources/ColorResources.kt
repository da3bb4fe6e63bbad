package app.resources

import com.valvivel.telriren.R

/**
 * Colours of the rate-us star.
 */
object ColorResources {
    val ripple = R.color.star_ripple
}
