/*
 * Stands in for a real requester. Each request launches a coroutine in the given scope that waits
 * timeoutMs, marks every requested permission granted in the mock state provider, then calls back
 * on the main dispatcher with all of them granted.
 */
package permissions

import app.telriren.core.TimeoutConfig
import com.valvivel.telriren.permissions.MockPermissionStateProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MockPermissionRequester(
    private val mockTimings: TimeoutConfig,
    private val permissionState: MockPermissionStateProvider,
    private val scope: CoroutineScope,
) : PermissionRequester {
    override fun requestPermissions(
        vararg permissions: Permission,
        callback: (List<PermissionResult>) -> Unit,
    ) {
        scope.launch {
            delay(mockTimings.timeoutMs)

            permissions.forEach { permission ->
                permissionState.grantPermission(permission)
            }

            withContext(Dispatchers.Main) {
                callback(permissions.map { PermissionResult(it, true) })
            }
        }
    }
}
