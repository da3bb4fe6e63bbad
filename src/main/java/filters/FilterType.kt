package filters

/**
 * The analytics event loggers the debug screen can switch on and off.
 */
enum class FilterType {
    FIREBASE,
    APP_METRICA,
    LOGCAT,
    DEBUG_LOG
}
