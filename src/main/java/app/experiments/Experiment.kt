package app.experiments

/**
 * Behaviours that can be switched on apart from the defaults.
 */
enum class Experiment {
    /** The rate-us star shows without its session and time limits. */
    RATE_US_NO_LIMITS,
}
