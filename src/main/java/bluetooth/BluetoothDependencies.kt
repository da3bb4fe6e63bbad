/*
 * Assembles the Android services handed out through PlatformDependencies. Network status, string
 * resources, the scan request handler, the notifications helper, the wearable API and the
 * coroutine scope are each built once, when the object is constructed, and every getter returns
 * that same instance. Permission state providers and device connectors are built fresh on each
 * call, picking a mock or a real implementation. When the device reports no default Bluetooth
 * adapter, a fallback that reports an error or does nothing takes the place of the real Bluetooth
 * classes.
 */
package bluetooth

import android.bluetooth.BluetoothAdapter
import android.content.Context
import app.analytics.BluetoothEventTracker
import app.battery.scan.ScanError
import app.battery.scan.BleScanHandler
import app.battery.scan.Payload
import app.battery.scan.RequestHandler
import app.battery.scan.Interrupter
import app.battery.scan.BatteryUpdate
import app.bluetooth.DeviceConnector
import app.bluetooth.BluetoothConnectionManager
import app.bluetooth.MockBluetoothController
import app.bluetooth.NoOpBluetoothController
import app.telriren.core.ThreadScopes
import app.dependencies.PlatformDependencies
import app.environment.AndroidStringResources
import app.telriren.core.StringResources
import app.environment.Environment
import app.status.NotificationsHelper
import app.status.NetworkStatus
import app.brivaza.WearablePlatformApi
import com.valvivel.telriren.util.AppMocks
import permissions.ContextPermissionStateProvider
import permissions.PermissionController
import permissions.PermissionStateProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class BluetoothDependencies(
    private val env: Environment,
    private val context: Context,
    private val connectionReporter: BluetoothEventTracker,
    private val appMocks: AppMocks?
) : PlatformDependencies {

    private val networkStatus =
        NetworkStatus(context)
    private val stringResources = AndroidStringResources(context)
    /**
     * Chosen once at construction, so if the adapter later becomes available this handler is not
     * replaced.
     */
    private val requestHandler = createRequestHandler()
    private val notificationsHelper = NotificationsHelper()
    private val wearablePlatformApi = WearablePlatformApi(context)
    /**
     * A main-thread scope with a supervisor job, shared by every caller of getCoroutineScope, so
     * one failing child does not cancel the others.
     */
    private val scope: CoroutineScope = MainScope()

    private fun createRequestHandler(): RequestHandler {
        // A null adapter selects UnsupportedBluetoothHandler, which makes every scan report
        // BLUETOOTH_NOT_SUPPORTED instead of failing.
        return getAdapter()?.run {
            BleScanHandler(context,  this)
        } ?: UnsupportedBluetoothHandler()
    }

    private fun getAdapter(): BluetoothAdapter? {
        // Returns null on hardware without Bluetooth, and both factory methods check for that
        // case.
        return BluetoothAdapter.getDefaultAdapter()
    }

    override fun getCoroutineScope(): CoroutineScope {
        return scope
    }

    override fun getPermissionStateProvider(
        threadUtil: ThreadScopes
    ): PermissionStateProvider {
        // appMocks is given exactly when some mock is on.
        return if (appMocks != null) {
            appMocks.permissionStateProvider
        } else {
            ContextPermissionStateProvider(context)
        }
    }

    override fun getDeviceConnector(
        threadUtil: ThreadScopes,
        permissionController: PermissionController,
    ): DeviceConnector {
        // Bluetooth mocking follows the environment flag, which is separate from the appMocks
        // check used for permissions, so one can be mocked without the other.
        return if (env.mocks.bluetooth()) {
            MockBluetoothController(threadUtil, permissionController)
        } else {
            // The adapter is read again on each call, and a null result gives a
            // NoOpBluetoothController.
            getAdapter()?.run {
                BluetoothConnectionManager(
                    context,
                    threadUtil,
                    this,
                    connectionReporter,
                    permissionController
                )
            } ?: NoOpBluetoothController()
        }
    }

    override fun getRequestHandler(): RequestHandler {
        return requestHandler
    }

    override fun getNotificationsHelper(): NotificationsHelper {
        return notificationsHelper
    }

    override fun getNetworkStatus(): NetworkStatus {
        return networkStatus
    }

    override fun getStringResources(): StringResources {
        return stringResources
    }

    override fun getWearablePlatformApi(): WearablePlatformApi {
        return wearablePlatformApi
    }
}

/**
 * Answers any request at once by passing a single error update to the callback before returning.
 */
private class UnsupportedBluetoothHandler : RequestHandler {
    override fun handle(
        payload: Payload,
        results: (BatteryUpdate) -> Unit
    ): Interrupter {
        // Notify about error
        results(BatteryUpdate.ScanError(ScanError.BLUETOOTH_NOT_SUPPORTED))
        // No scan was started, so there is nothing for the caller to interrupt.
        return Interrupter.none()
    }
}
