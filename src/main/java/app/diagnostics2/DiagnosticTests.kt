/*
 * Holds a fixed list of named checks, each wrapped in runCatching so any thrown exception becomes
 * a failed Result. The notification check builds sample data and passes it to the app component's
 * notification helper. The stack check runs a callback through threadScopes.runInScope, receives
 * that callback's printed stack back through a flow, and fails if either name appears in it.
 */
package app.diagnostics2

import app.battery.notification.NotificationData
import app.bluetooth.BtDevice
import app.bluetooth.DeviceCategory
import com.valvivel.telriren.AppComponent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

object DiagnosticTests {

    val tests: List<NamedAction> = listOf(
            NamedAction("notification test", DiagnosticTests::notificationTest),
            NamedAction("obfuscation test", DiagnosticTests::obfuscationTest))


    private fun notificationTest(): Result<Unit> =
            runCatching {
                val connector = AppComponent.component.notificationHelper
                val data = NotificationData("test notification", "test notification subtitle",
                        BtDevice("test device", "00:fa:bb", DeviceCategory.IMAGING))
                connector.showNotification(1, "low_battery_notifications", data)

            }

    /**
     * Fails if the stack of a callback run by threadScopes.runInScope contains either name checked
     * below.
     */
    private fun obfuscationTest(): Result<Unit> =
            runCatching {
                // capture a stack trace from inside the posted callback
                val channel = MutableSharedFlow<String>(replay = 1)
                AppComponent.component.threadScopes.runInScope { reportStack(channel) }
                // Because the flow replays one value, the stack is still received if it was
                // emitted before first() subscribes; this blocks the caller until the callback has
                // run.
                val stack = runBlocking {
                    channel.first()
                }
                assertNotInStack("ThreadUtil", stack)
                assertNotInStack("doOnWorker", stack)
            }


    private fun reportStack(channel: MutableSharedFlow<String>) {
        val stack = currentStackTrace()
        channel.tryEmit(stack)
    }
}
