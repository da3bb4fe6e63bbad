/*
 * Keeps an in-memory debug log, publishes it as a StateFlow and persists it, but only when the
 * environment is a debug one. In that case the constructor starts loadLogs. It restores the stored
 * text, routes core debug log calls and user events into writeLogLine, and starts copying every
 * new log state into storage. All log work runs on one dedicated thread, so the shared
 * StringBuilder and date format are used by one thread at a time.
 */
package app.analytics

import app.telriren.core.DebugLog
import app.telriren.core.LogSettings
import app.telriren.core.ThreadScopes
import app.environment.Environment
import app.storage.TypedStorageEntry
import app.storage.KeyValueStorageProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

class DebugLogViewModel(
    threadUtil: ThreadScopes,
    private val environment: Environment,
    private val debugLogProxy: SwitchableEventLogger,
    private val storageProvider: KeyValueStorageProvider
) {

    private val dateFormat = SimpleDateFormat("dd.MM HH:mm:ss", Locale.US)
    private val logBuilder = StringBuilder()
    private val logDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * Adding the dispatcher to the shared scope's context makes every launch in this scope run on
     * that single thread, in launch order.
     */
    private val viewModelScope = threadUtil.defaultScope + logDispatcher
    private val logState = MutableStateFlow("")
    val logFlow: StateFlow<String> = logState

    init {
        if (environment.debugEnv) {
            viewModelScope.launch {
                loadLogs()
            }
        }
    }

    /**
     * Prefixes the line with day, month and time to the second, then republishes the whole log. It
     * returns the launched job at once, before the line is appended.
     */
    private fun writeLogLine(tag: String, message: String): Job {
        return viewModelScope.launch {
            val date = dateFormat.format(Date())
            logBuilder.append("$date $tag: $message\n")
            logState.value = logBuilder.toString()
        }
    }

    private fun loadLogs() {
        val keyValueStorage = TypedStorageEntry.create("logs", storageProvider.getStorage("debug_logs"))
        // Routes core debug log calls into this log; LogcatEventLogger sends its messages here
        // while LogSettings.isEnabled is set.
        LogSettings.debugLog = (object : DebugLog {
            override fun log(tag: String, message: String) {
                writeLogLine(tag, message)
            }
        })
        // An absent entry is read as empty text, which splits into one piece and takes the short
        // branch.
        val existingData = keyValueStorage.get() ?: ""
        val lines = existingData.split("\n")
        // An oversized stored log is cut down to a slice of its lines
        if (lines.size > 10000) {
            // Keeps the newest 8999 lines and drops the older head. The last piece is the empty one
            // after the final newline.
            val subList = lines.subList(lines.size - 9000, lines.size - 1)
            // For example, 12000 pieces give indices 3000 to 11998, and each is appended with its
            // newline restored.
            for (s in subList) {
                logBuilder.append("$s\n")
            }
        } else {
            logBuilder.append(existingData)
        }
        logState.value = logBuilder.toString()
        // Every change of the log is written back to storage
        viewModelScope.launch {
            // Each new log value is stored whole. The state flow skips a value equal to the
            // current one and may drop intermediate values when updates come faster than storage.
            logState.collect(DebugLogSink(keyValueStorage))
        }
        // Replaces the switchable logger's no-op delegate, so user events dispatched after this
        // point are written as "<UserEvent>" lines with their parameter map.
        debugLogProxy.setDelegate(object : EventLogger {
            override fun log(
                event: String,
                params: Map<String, @JvmSuppressWildcards Any>?
            ) {
                writeLogLine("<UserEvent>", "$event $params")
            }
        })
    }
}
