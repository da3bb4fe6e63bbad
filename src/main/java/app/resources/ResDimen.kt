package app.resources

import com.valvivel.telriren.R

/**
 * Dimensions of the rate-us star.
 */
object ResDimen {
    val elevation = R.dimen.star_elevation
}
