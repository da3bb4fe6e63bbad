/*
 * Connects or disconnects a Bluetooth device by trying each supported profile: headset, A2DP, GATT
 * server and, from Android P, HID device. The public connect and disconnect open a tracker session
 * labelled by describeDevice and do the work on the default scope. They then report the overall
 * result to that session and hand it to the callback on the main dispatcher. Each profile's proxy
 * comes from a suspending getter that waits for the adapter's service listener, bounded by the
 * timer in handleServiceResult, and each profile's outcome is recorded on its own SourceState. The
 * overall result is true when at least one profile reports success.
 */
package app.bluetooth

import android.Manifest
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import app.analytics.BluetoothEventTracker
import app.analytics.BluetoothEventTracker.Session
import app.analytics.BluetoothEventTracker.Source
import app.analytics.BluetoothEventTracker.SourceState
import app.telriren.core.LogSettings
import app.telriren.core.Logger
import app.telriren.core.ThreadScopes
import app.reflection.ReflectiveCall
import app.reflection.ReflectiveCall.ReflectiveCallException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * threadUtil supplies the default scope for the work and the main dispatcher for callbacks;
 * connectionReporter opens the sessions whose per-source states the helpers below fill in.
 */
class BluetoothConnectionHandler(
    private val threadUtil: ThreadScopes,
    private val bluetoothAdapter: BluetoothAdapter,
    private val context: Context,
    private val connectionReporter: BluetoothEventTracker,
) {
    /**
     * Tries the profiles one after another, each waiting for its proxy before the next starts, so
     * locating services alone can take about 200 ms per profile. success becomes true once any
     * profile accepts, and the remaining profiles are still tried.
     */
    private suspend fun connectDevice(
        device: BluetoothDevice,
        session: Session
    ): Boolean {
        var deviceName = "(no permission)"
        // A missing BLUETOOTH_CONNECT permission is only logged here; the attempt goes on, and
        // deviceName keeps its placeholder because reading device.name needs that permission.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
            Logger.log("Connect started without granted permission!")
        }
        else{
            // A device whose name is not known is logged by its address.
            deviceName = device.name ?: "(${device.address})"
        }
        // Prefixes each message with the device name and writes it to the main logger and, when
        // one is set, to the debug log.
        val log = { t: String ->
            val text = "$deviceName: $t"
            LogSettings.logger.log("ConnectionHandler", text)
            LogSettings.debugLog?.log("ConnectionHandler", text)
        }
        if(LogSettings.isEnabled){
            log("connecting")
        }

        var success = false
        // 1. connect HeadSetService
        session.stateFor(Source.HEADSET).also {
            val headSetService = getHeadsetProxy(it)
            if (connectReflectively(headSetService, device, it)) {
                if(LogSettings.isEnabled){
                    log("connected (HeadSet Service)")
                }
                success = true
            }
        }

        // 2. connect A2DP Service
        session.stateFor(Source.A2DP).also {
            val a2DP = getA2dpProxy(it)
            if (connectReflectively(a2DP, device, it)) {
                if(LogSettings.isEnabled) {
                    log("connected (A2DP Service)")
                }
                success = true
            }
        }

        // 3. connect Gatt Service
        session.stateFor(Source.GATT).also {
            // getGattServerProxy resumes only with a BluetoothGattServer or null, so this cast
            // holds. A null proxy records nothing more here; a timeout or lost service has already
            // marked the state failed.
            val gattService = getGattServerProxy(it) as BluetoothGattServer?
            if (gattService?.connect(device, true) == true) {
                if(LogSettings.isEnabled){
                    log("connected (Gatt Server Service)")
                }
                it.succeed()
                success = true
            } else if (gattService != null){
                it.fail("connect returned false!")
            }
        }
        // BluetoothHidDevice exists only from Android P (API 28), so older versions skip the HID
        // step and record no HID state.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            session.stateFor(Source.HID).also {
                val hidService = getHidProxy(it) as BluetoothHidDevice?
                if (hidService != null) {
                    if (hidService.connect(device)) {
                        it.succeed()
                        if(LogSettings.isEnabled) {
                            log("connected (Hid Service)")
                        }
                        success = true
                    } else {
                        it.fail("connect returned false!")
                    }
                }
            }
        }

        if(LogSettings.isEnabled && !success){
            log("connection failed!")
        }

        return success
    }

    /**
     * Without BLUETOOTH_CONNECT this returns false before any profile is touched, and no source
     * state is recorded.
     */
    private suspend fun disconnectDevice(
        device: BluetoothDevice,
        session: Session
    ): Boolean {
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
            Logger.log("Disconnect started without granted permission!")
            return false
        }
        val log = { t: String ->
            val text = "${device.name}: $t"
            LogSettings.logger.log("ConnectionHandler", text)
            LogSettings.debugLog?.log("ConnectionHandler", text)
        }
        if(LogSettings.isEnabled){
            log("disconnecting")
        }

        var success = false
        // Unlike connect, the steps run as separate coroutines on the default scope, so their
        // proxies are located in parallel; headset and A2DP share one coroutine and run in that
        // order.
        val jobs = mutableListOf<Job>()
        // 1. Disconnect HID Service
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            // A HID proxy that was found but refused the disconnect is recorded as failed; a null
            // proxy adds nothing here.
            jobs += threadUtil.defaultScope.launch {
                session.stateFor(Source.HID).also {
                    val hidService = getHidProxy(it) as BluetoothHidDevice?
                    if (hidService != null) {
                        if (hidService.disconnect(device)) {
                            if (LogSettings.isEnabled) {
                                log("disconnected (Hid Service)")
                            }
                            it.succeed()
                            success = true
                        } else {
                            it.fail("disconnect returned false")
                        }
                    }
                }
            }
        }

        // 2. Disconnect Gatt Service
        jobs += threadUtil.defaultScope.launch {
            session.stateFor(Source.GATT).also {
                val gattService = getGattServerProxy(it) as BluetoothGattServer?
                try {
                    if (gattService != null) {
                        // cancelConnection returns nothing, so getting past it without an
                        // exception counts as success.
                        gattService.cancelConnection(device)
                        if (LogSettings.isEnabled) {
                            log("disconnected (Gatt Server Service)")
                        }
                        it.succeed()
                        success = true
                    }
                }
                catch (ex: Exception){
                    // An exception from cancelConnection marks GATT failed, is printed and passed
                    // to Logger.logError, and leaves the other jobs running.
                    ex.printStackTrace()
                    it.fail("cancelConnection failed", ex)
                    Logger.logError(ex)
                }
            }
        }

        // 3. Disconnect HeadSet & A2DP Service
        jobs += threadUtil.defaultScope.launch {
            session.stateFor(Source.HEADSET).also {
                val headSetService = getHeadsetProxy(it)
                if (disconnectReflectively(headSetService, device, it)) {
                    if (LogSettings.isEnabled) {
                        log("disconnected (HeadSetService)")
                    }
                    success = true
                }
            }
            session.stateFor(Source.A2DP).also {
                val a2DP = getA2dpProxy(it)
                if (disconnectReflectively(a2DP, device, it)) {
                    if (LogSettings.isEnabled) {
                        log("disconnected (A2DP Service)")
                    }
                    success = true
                }
            }
        }

        // Waits for every job, so success holds every step's outcome before it is logged and
        // returned.
        jobs.joinAll()

        if(LogSettings.isEnabled){
            log("disconnection result - $success")
        }

        return success
    }

    /**
     * Builds the label passed to the tracker session. Without BLUETOOTH_CONNECT only the device's
     * toString is used.
     */
    private fun describeDevice(device: BluetoothDevice): String {
        return if(ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
            "$device(no permission)"
        }
        else {
            // Maps the platform's type constant to a label; an unexpected value is shown as "???"
            // with its number, for example "??? (7)".
            val t = when (device.type) {
                BluetoothDevice.DEVICE_TYPE_CLASSIC -> "CLASSIC"
                BluetoothDevice.DEVICE_TYPE_DUAL -> "DUAL"
                BluetoothDevice.DEVICE_TYPE_LE -> "LE"
                BluetoothDevice.DEVICE_TYPE_UNKNOWN -> "UNKNOWN"
                else -> "??? (${device.type})"
            }
            "${device.name} (type: $t class: ${device.bluetoothClass?.deviceClass})"
        }
    }

    /**
     * Calls connect(device) by reflection on a headset or A2DP proxy. A null proxy, a false return
     * or any Exception, including a non-Boolean result failing the cast, records a failure and
     * returns false; only true marks the state succeeded.
     */
    private fun connectReflectively(
        serviceInstance: Any?,
        device: BluetoothDevice,
        state: SourceState,
    ): Boolean {

        if(serviceInstance == null){
            state.fail("null instance")
            return false
        }

        try {
            // reflection: service.connect(device)
            val ok = ReflectiveCall.call(serviceInstance, "connect", device).value() as Boolean
            if (ok) {
                state.succeed()
            } else {
                state.fail("connect returned false")
            }
            return ok
        } catch (ex: Exception) {
            state.fail(
                "Reflect-connect via ${serviceInstance::class.java.simpleName} " +
                        "to ${describeDevice(device)} raised unexpected exception",
                ex
            )
            return false
        }
    }

    /**
     * Works like connectReflectively with disconnect, except that only ReflectiveCallException is
     * caught, printed and recorded as a failure.
     */
    private fun disconnectReflectively(
        serviceInstance: Any?,
        device: BluetoothDevice,
        state: SourceState,
    ): Boolean {
        if(serviceInstance == null){
            state.fail("null instance")
            return false
        }
        try {
            // reflection: service.disconnect(device)
            val ok = ReflectiveCall.call(serviceInstance, "disconnect", device).value() as Boolean
            if (ok) {
                state.succeed()
            } else {
                state.fail("disconnect returned false")
            }
            return ok
        } catch (ex: ReflectiveCallException) {
            ex.printStackTrace()
            state.fail(
                "Reflect-disconnect via ${serviceInstance::class.java.simpleName} " +
                        "failed to ${describeDevice(device)}",
                ex
            )
            return false
        }
    }

    /**
     * Both the listener callbacks and the timeout in handleServiceResult may try to resume the
     * same continuation, from different threads. The isActive check, made under the
     * continuation's lock, turns every resume after the first, or after cancellation, into a
     * no-op instead of an IllegalStateException.
     */
    private fun resumeContinuation(
        continuation: CancellableContinuation<Any?>,
        result: Any?
    ) {
        synchronized(continuation) {
            if (continuation.isActive) {
                continuation.resumeWith(Result.success(result))
            }
        }
    }

    /**
     * Suspends until the listener hands back the A2DP proxy, the service disconnects, or
     * handleServiceResult resumes with null. A callback for another profile or of another type
     * leaves the wait open, so the timer ends it.
     */
    private suspend fun getA2dpProxy(state: SourceState): Any? =
        suspendCancellableCoroutine { continuation ->
            val started =
                bluetoothAdapter.getProfileProxy(
                    context,
                    object : BluetoothProfile.ServiceListener {
                        override fun onServiceConnected(
                            profile: Int,
                            service: BluetoothProfile
                        ) {
                            if (profile == BluetoothProfile.A2DP && service is BluetoothA2dp) {
                                resumeContinuation(continuation, service)
                            }
                        }

                        override fun onServiceDisconnected(profile: Int) {
                            // A lost service resumes with null without recording a failure here;
                            // connectReflectively then records "null instance". After the proxy
                            // was already returned this resume does nothing.
                            resumeContinuation(continuation, null) // treat as not available
                        }
                    }, BluetoothProfile.A2DP
                )

            handleServiceResult(state, started, continuation)
        }

    /**
     * Differs from the A2DP and headset getters in two ways: a lost service records a failure
     * itself, and an exception thrown by getProfileProxy is recorded and handled as a proxy that
     * did not start.
     */
    private suspend fun getGattServerProxy(state: SourceState): Any? =
        suspendCancellableCoroutine { continuation ->
            val listener = object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(
                    profile: Int,
                    service: BluetoothProfile
                ) {
                    if (profile == BluetoothProfile.GATT_SERVER && service is BluetoothGattServer) {
                        resumeContinuation(continuation, service)
                    }
                }

                override fun onServiceDisconnected(profile: Int) {
                    state.fail("service disconnected")
                    resumeContinuation(continuation, null) // treat as not available
                }
            }
            val succeededResult = runCatching { bluetoothAdapter.getProfileProxy(context, listener, BluetoothProfile.GATT_SERVER) }
            succeededResult.exceptionOrNull()?.let { state.fail("service failure", it) }
            // When the call threw, getOrNull gives null, false is passed on, and the continuation
            // resumes with null at once.
            handleServiceResult(state, succeededResult.getOrNull() ?: false, continuation)
        }

    /**
     * Same pattern as getA2dpProxy, for the headset profile and BluetoothHeadset.
     */
    private suspend fun getHeadsetProxy(state: SourceState): Any? {
        return suspendCancellableCoroutine { continuation ->
            val started =
                bluetoothAdapter.getProfileProxy(
                    context,
                    object : BluetoothProfile.ServiceListener {
                        override fun onServiceConnected(
                            profile: Int,
                            service: BluetoothProfile
                        ) {
                            if (profile == BluetoothProfile.HEADSET && service is BluetoothHeadset) {
                                resumeContinuation(continuation, service)
                            }
                        }

                        override fun onServiceDisconnected(profile: Int) {
                            resumeContinuation(continuation, null) // treat as not available
                        }
                    }, BluetoothProfile.HEADSET
                )

            handleServiceResult(state, started, continuation)
        }
    }

    /**
     * Same pattern for the HID device profile, recording a failure on a lost service as
     * getGattServerProxy does; only callable from Android P.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    private suspend fun getHidProxy(state: SourceState): Any? =
        suspendCancellableCoroutine { continuation ->
            val listener = object : BluetoothProfile.ServiceListener {
                @RequiresApi(Build.VERSION_CODES.P)
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                    if (profile == BluetoothProfile.HID_DEVICE && proxy is BluetoothHidDevice) {
                        resumeContinuation(continuation, proxy)
                    }
                }
                override fun onServiceDisconnected(profile: Int) {
                    state.fail("service disconnected")
                    resumeContinuation(continuation, null) // treat as not available
                }
            }
            val started = bluetoothAdapter.getProfileProxy(context, listener, BluetoothProfile.HID_DEVICE)
            handleServiceResult(state, started, continuation)
        }

    /**
     * Ends the wait for a proxy. If getProfileProxy returned false no listener call is expected,
     * so it resumes with null now. Otherwise it starts a 200 ms timer; if nothing has resumed the
     * continuation by then, the state is marked failed and the wait ends with null. When the
     * listener answered first, the timer finds the continuation inactive and does nothing.
     */
    private fun handleServiceResult(
        state: SourceState,
        started: Boolean,
        continuation: CancellableContinuation<Any?>
    ) {
        if (!started) {
            resumeContinuation(continuation, null)
        }
        else {
            threadUtil.defaultScope.launch {
                delay(200)
                // resumeContinuation checks again under the lock, so even if the listener resumes
                // between this check and the call, the continuation is resumed only once.
                if (continuation.isActive) {
                    state.fail("service location cancelled by timeout")
                    resumeContinuation(continuation, null)
                }
            }
        }
    }

    /**
     * Returns at once; the work runs on the default scope. For example, if only A2DP accepts, the
     * session is reported with success true and the callback receives true on the main dispatcher.
     */
    fun connect(bluetoothDevice: BluetoothDevice, callback: (Boolean) -> Unit){
        threadUtil.defaultScope.launch {
            // The session is opened before any profile is touched, so every step can record its
            // outcome under it.
            val session = connectionReporter.connectSession(describeDevice(bluetoothDevice))
            val success = connectDevice(bluetoothDevice, session)
            // The session is reported before the callback runs, so the tracker holds the outcome
            // by the time the caller hears of it.
            session.report(success = success)
            withContext(threadUtil.mainDispatcher) {
                callback.invoke(success)
            }
        }
    }

    /**
     * Same flow as connect. The callback receives false at once in effect when BLUETOOTH_CONNECT
     * is missing, after the session has been reported.
     */
    fun disconnect(
        bluetoothDevice: BluetoothDevice,
        callback: (Boolean) -> Unit
    ) {
        threadUtil.defaultScope.launch {
            val session = connectionReporter.disconnectSession(describeDevice(bluetoothDevice))
            val success = disconnectDevice(bluetoothDevice, session = session)
            session.report(success = success)
            withContext(threadUtil.mainDispatcher) {
                callback.invoke(
                    success
                )
            }
        }
    }
}
