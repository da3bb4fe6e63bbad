/*
 * Closed set of warning entries; Permission holds its display text, its enabled and granted flags
 * and a click action.
 */
package ui.permission

sealed interface PermissionEntry {
    data class Permission(
        val title: String,
        val description: String,
        val enabled: Boolean,
        val granted: Boolean,
        val action: () -> Unit
    ) : PermissionEntry
}
