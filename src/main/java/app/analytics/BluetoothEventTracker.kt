/*
 * Times a Bluetooth connect or disconnect attempt and reports its outcome as one flat parameter
 * map. A caller opens a Session through connectSession or disconnectSession. It fetches a
 * SourceState for each Bluetooth service with stateFor and marks each one succeeded or failed. It
 * then calls report with the overall result. Report turns the session and each source it touched
 * into string entries and passes them to the user event logger as connect or disconnect request
 * details.
 */
package app.analytics

import java.io.PrintWriter
import java.io.StringWriter

class BluetoothEventTracker(private val userEventLogger: UserEventLogger) {

    fun connectSession(deviceName: String): Session {
        return Session(deviceName, true)
    }

    fun disconnectSession(deviceName: String): Session {
        return Session(deviceName, false)
    }

    inner class Session(private val deviceName: String, private val connect: Boolean) {
        private val startTime = System.currentTimeMillis()
        /**
         * Holds only the sources requested through stateFor, so report lists just those services.
         */
        private val sourceStates = mutableMapOf<Source, SourceState>()

        fun report(success: Boolean) {
            val parameters = mutableMapOf<String, Any>()
            val now = System.currentTimeMillis()
            // Session durations run from Session creation: created at 1000 and reported at 1250
            // gives "250ms".
            val durationMillis = now - startTime
            parameters["device_name"] = deviceName
            parameters["success"] = success.toString()
            parameters["duration"] = "${durationMillis}ms"
            sourceStates.forEach { (source: Source, state: SourceState) ->
                val serviceName = source.serviceName
                // Keys are prefixed with the service name, so HID gives "HidService:success" and
                // "HidService:duration".
                parameters["$serviceName:success"] = state.isSuccess.toString()
                // Each source's duration runs from its first stateFor call, not from the session
                // start.
                val timeMillis = now - state.startTime
                parameters["$serviceName:duration"] = "${timeMillis}ms"
                // Fail reason and stack trace entries appear only after fail was called, and the
                // trace only when a throwable was passed.
                state.failReason?.let { parameters["$serviceName:fail_reason"] = it }
                state.errorStack?.let { parameters["$serviceName:error_stack"] = it }
            }
            if (connect) {
                userEventLogger.logConnectRequestDetails(parameters)
            } else {
                userEventLogger.logDisconnectRequestDetails(parameters)
            }
        }

        /**
         * Repeated calls with one source return the same SourceState, which is created and stored
         * on the first call.
         */
        fun stateFor(source: Source): SourceState {
            var state = sourceStates[source]
            if (state == null) {
                state = SourceState()
                sourceStates[source] = state
            }
            return state
        }
    }

    enum class Source(val serviceName: String) {
        HID("HidService"),
        HEADSET("HeadSetService"),
        A2DP("A2DpService"),
        GATT("GattServer")
    }

    /**
     * Starts as not successful, so a source that is fetched but never marked reports success
     * false.
     */
    inner class SourceState {
        private var success = false
        var failReason: String? = null
            private set
        private var throwable: Throwable? = null
        val startTime = System.currentTimeMillis()
        val isSuccess: Boolean
            get() = success

        val errorStack: String?
            get() {
                val throwable = throwable ?: return null
                val stringWriter = StringWriter()
                val printWriter = PrintWriter(stringWriter)
                throwable.printStackTrace(printWriter)
                return stringWriter.toString()
            }

        /**
         * Leaves any earlier failReason in place, so a source that failed and then succeeded
         * reports success true along with its old fail reason.
         */
        fun succeed() {
            success = true
        }

        /**
         * Overwrites both reason and throwable, so calling it without a throwable clears one
         * stored by an earlier failure.
         */
        fun fail(reason: String, throwable: Throwable? = null) {
            success = false
            failReason = reason
            this.throwable = throwable
        }
    }
}
