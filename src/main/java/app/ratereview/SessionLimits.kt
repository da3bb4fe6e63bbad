package app.ratereview

/**
 * Spacing of counted chooser sessions.
 */
internal object SessionLimits {
    /** At least this long between two counted sessions. */
    const val minIntervalMillis: Long = 60 * 60 * 1000L
}
