/*
 * Fronts a state provider and an optional real requester. Queries go straight to the provider.
 * Each request is wrapped so that, when the requester answers, the result is logged, change
 * listeners and result observers are told, and only then does the caller's callback run. Without a
 * requester, requests wait in a queue until setRequester supplies one, which also pushes the
 * current state of every Permission to observers.
 */
package permissions

import app.telriren.core.LogSettings
import app.telriren.core.Logger
import java.util.LinkedList
import java.util.Queue

/**
 * A class that allows for querying and requesting permissions.
 *
 * Requests made while no requester is set are queued and sent once a requester is set.
 */
class PermissionController(private val permissionStateProvider: PermissionStateProvider) :
    PermissionRequester {
    private val resultListener: (List<PermissionResult>) -> Unit = ::notifyResults
    private val changeListeners = hashSetOf<() -> Unit>()
    private var requester: PermissionRequester? = null
    /**
     * A linked set keeps observers in the order they were added and stores the same function
     * reference only once.
     */
    private val resultObservers = linkedSetOf<(List<PermissionResult>) -> Unit>()

    private fun notifyResults(result: List<PermissionResult>) {
        resultObservers.forEach { it(result) }
        changeListeners.forEach { it() }
    }

    /**
     * A snapshot of every Permission value with its current grant state as reported by the
     * provider.
     */
    private fun buildAllPermissionStates(): List<PermissionResult> =
        Permission.values().map { permission ->
            PermissionResult(permission, isPermissionGranted(permission))
        }

    /**
     * Change listeners get no data and run first; result observers then get the same list.
     */
    private fun dispatchToObservers(list: List<PermissionResult>) {
        changeListeners.forEach { it() }
        resultObservers.forEach { it(list) }
    }

    private fun handleRequestResults(
        callback: (List<PermissionResult>) -> Unit,
        result: List<PermissionResult>,
    ) {
        if (LogSettings.isEnabled) {
            val message = "Permission request results: " +
                result.joinToString { "${it.permission}: ${it.granted}" }

            LogSettings.debugLogFor(TAG, message)
                ?.log(TAG, message)
        }

        dispatchToObservers(result)
        callback(result)
    }

    data class Request(
        val permissions: List<Permission>,
        val callback: (List<PermissionResult>) -> Unit,
    )

    private val pendingRequests: Queue<Request> = LinkedList()

    fun isPermissionSupported(permission: Permission): Boolean =
        permissionStateProvider.isPermissionSupported(permission)

    fun isPermissionGranted(permission: Permission): Boolean =
        permissionStateProvider.isPermissionGranted(permission)

    override fun requestPermissions(
        vararg permissions: Permission,
        callback: (List<PermissionResult>) -> Unit,
    ) {
        if (LogSettings.isEnabled) {
            val message = "Requesting permissions: ${permissions.toList()}"
            LogSettings.debugLogFor(TAG, message)
                ?.log(TAG, message)
        }

        /**
         * The handler is built before the requester check, so both the direct path and the queued
         * path end in handleRequestResults.
         */
        val resultHandler: (List<PermissionResult>) -> Unit = { result ->
            handleRequestResults(callback, result)
        }

        /**
         * Copied to a local so the smart cast to non-null holds for the mutable property.
         */
        val requester = requester
        if (requester != null) {
            requester.requestPermissions(*permissions) { result ->
                deliverResults(resultHandler, result)
            }
        } else {
            // The vararg array is stored as a list, and the stored callback is the wrapper that
            // logs and dispatches before calling the caller.
            pendingRequests.add(Request(permissions.toList(), resultHandler))
        }
    }

    private fun deliverResults(
        callback: (List<PermissionResult>) -> Unit,
        results: List<PermissionResult>,
    ) {
        callback(results)
    }

    fun addResultObserver(observer: (List<PermissionResult>) -> Unit) {
        resultObservers += observer
    }

    fun addChangeListener(observer: () -> Unit) {
        changeListeners.add(observer)
    }

    /**
     * Passing null only clears the requester, so later requests queue again. A non-null requester
     * first drains the queue and then sends every observer the full state list.
     */
    fun setRequester(requester: PermissionRequester?) {
        this.requester = requester
        if (requester != null) {
            processPendingRequests(requester)
            dispatchToObservers(buildAllPermissionStates())
        }
    }

    private fun processPendingRequests(requester: PermissionRequester) {
        // Two or more queued requests are logged, but all of them are still sent in queue order,
        // one call each.
        if (pendingRequests.size >= 2) {
            Logger.log("More than one request in queue not supported! Instead got: ${pendingRequests.size}")
        }

        while (pendingRequests.isNotEmpty()) {
            pendingRequests.poll()?.let { request ->
                requester.requestPermissions(*request.permissions.toTypedArray()) {
                    onQueuedResults(request, it)
                }
            }
        }
    }

    private fun onQueuedResults(request: Request, result: List<PermissionResult>) {
        request.callback(result)
    }

    companion object {
        const val TAG = "AppPermissionController"
    }
}
