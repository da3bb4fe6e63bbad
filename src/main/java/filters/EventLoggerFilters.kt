package filters

/**
 * Holds which [FilterType]s are on; every filter starts on.
 */
class EventLoggerFilters {
    private val disabled = mutableSetOf<FilterType>()

    fun isEnabled(filter: FilterType): Boolean = filter !in disabled

    fun setEnabled(filter: FilterType, enabled: Boolean) {
        if (enabled) disabled.remove(filter) else disabled.add(filter)
    }
}
