/*
 * Holds the ordered list of permission entries that make up one warning.
 */
package ui.permission

class ActionPoints(
    val actionPoints: List<PermissionEntry>
)
