package app.environment

/**
 * The kind of device the app runs on.
 */
enum class FormFactor {
    PHONE,
    WEAR
}
