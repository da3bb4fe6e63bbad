package app.ratereview

/**
 * How long the rate-us star stays away after it was last shown or clicked.
 */
internal object RateUsLimits {
    const val showLimitMillis: Long = 3 * 24 * 60 * 60 * 1000L
    const val clickLimitMillis: Long = 30 * 24 * 60 * 60 * 1000L
}
