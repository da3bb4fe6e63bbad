/*
 * Describes app processes as ProcessInfo records using the Android ActivityManager and Process
 * APIs. getSameUidProcesses lists running processes that share the app's uid. getCurrentProcess
 * picks this process from that list by pid, and otherwise builds a record from the
 * platform-reported process name.
 */
package app.diagnostics

import app.report.ProcessInfo

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

object ProcessInfoHelper {

    /**
     * Uses Process.myProcessName above TIRAMISU and Application.getProcessName from P through
     * TIRAMISU. Earlier releases, or a null from getProcessName, give a blank name.
     */
    private fun currentProcessName(): String = when {
        Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU -> Process.myProcessName()
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> Application.getProcessName() ?: ""
        else -> ""
    }

    fun createInfo(
        processName: String,
        pid: Int,
        importance: Int
    ): ProcessInfo.Process.Details.Entry.Record = buildInfo(
        processName = processName,
        pid = pid,
        importance = importance,
        isDefaultProcess = false
    )

    /**
     * Without arguments, pid and importance are 0 and isDefaultProcess is false.
     */
    fun buildInfo(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        isDefaultProcess: Boolean = false
    ): ProcessInfo.Process.Details.Entry.Record = ProcessInfo.Process.Details.Entry.Record.builder()
        .processName(processName)
        .pid(pid)
        .importance(importance)
        .isDefaultProcess(isDefaultProcess)
        .build()

    fun getSameUidProcesses(context: Context): List<ProcessInfo.Process.Details.Entry.Record> {
        val uid = context.applicationInfo.uid
        val defaultProcessName = context.applicationInfo.processName

        // A missing ActivityManager or a null process list yields an empty list. A process counts
        // as the default one when its name equals applicationInfo.processName.
        return (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
            ?.runningAppProcesses.orEmpty()
            .filterNotNull()
            .filter { it.uid == uid }
            .map {
                ProcessInfo.Process.Details.Entry.Record.builder()
                    .processName(it.processName)
                    .pid(it.pid)
                    .importance(it.importance)
                    .isDefaultProcess(it.processName == defaultProcessName)
                    .build()
            }
    }

    fun getCurrentProcess(context: Context): ProcessInfo.Process.Details.Entry.Record {
        val pid = Process.myPid()

        // falls back to a record built from the current process name when it is not listed
        return getSameUidProcesses(context).firstOrNull { it.pid() == pid }
            ?: createInfo(
                processName = currentProcessName(),
                pid = pid,
                importance = 0
            )
    }
}
