package wear

import android.content.Context
import app.device.PinnedDeviceProvider
import app.telriren.core.Clock
import app.telriren.core.ThreadScopes
import permissions.PermissionController

/**
 * Built by AppComponent with what a watch notification about the pinned device needs; nothing
 * calls it yet, so it posts nothing.
 */
class WearNotifier(
    private val context: Context,
    private val clock: Clock,
    private val pinnedDeviceProvider: PinnedDeviceProvider,
    private val threadScopes: ThreadScopes,
    private val permissionController: PermissionController,
)
