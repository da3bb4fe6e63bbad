package app.snackbar

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the snackbar to show; a newer one replaces the current one. Null means none.
 */
class SnackbarHolder {
    private val current = MutableStateFlow<SnackbarData?>(null)
    val snackbarFlow: StateFlow<SnackbarData?> = current

    fun show(data: SnackbarData): Boolean {
        current.value = data
        return true
    }

    fun remove(data: SnackbarData) {
        current.compareAndSet(data, null)
    }
}
