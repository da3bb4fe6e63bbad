package app.snackbar

/**
 * One message for the snackbar. Compared by identity, so the holder removes exactly the one shown.
 */
class SnackbarData(
    val message: String,
    val duration: Int,
    val level: Level,
    val actionText: String? = null,
    val action: (() -> Unit)? = null,
) {
    enum class Level {
        WARNING,
        INFO,
        CRITICAL_WARNING,
    }
}
