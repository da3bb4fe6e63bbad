package ui.permission

/**
 * The controller fills this in order: fine location, background location, then notifications.
 */
internal class ActionPoints(
    val actionPoints: List<PermissionEntry>
)
