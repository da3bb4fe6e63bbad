/*
 * Runs one battery scan session at a time on the IO scope, publishing each handler update to the
 * results collector and restarting the scan every TIMEOUT. startScan refuses a request for another
 * device while a session is registered, returns early when the identical request is already
 * active, and otherwise stops the old session, starts the handler, logs the start and arms a
 * restart timer. The session and scanJob fields are shared by startScan, the timer coroutine and
 * stopScan. stopScan acts only when the given request id matches the active session.
 */
package app.scan

import app.analytics.UserEventLogger
import app.battery.scan.RequestHandler
import app.telriren.core.ThreadScopes
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import scan.history.ScanResultsCollector
import kotlin.time.Duration.Companion.seconds

open class ScanController(
    private val performer: RequestHandler,
    private val scanResults: ScanResultsCollector,
    private val threadUtil: ThreadScopes,
    private val eventLogger: UserEventLogger,
)
{
    private val scope = threadUtil.ioScope

    private var session: ScanSession? = null
    private var scanJob: Job? = null

    open suspend fun startScan(request: ClientRequest): ScanRequestResult = withContext(scope.coroutineContext)
    {
        val activeSession = session
        // A request for the same device passes on, so a changed configuration for that device
        // replaces the running session.
        if (activeSession != null && activeSession.request.device != request.device)
        {
            return@withContext ScanRequestResult.Failure(
            """
                Previous client with different device still registered!
                Active: ${activeSession.request.requestId} / ${activeSession.request.device}
                New: ${request.requestId} / ${request.device}
            """.trimIndent())
        }

        val current = session?.request
        // Equality covers requestId, powerMode and details too, so only an exact repeat returns
        // Success(0) and keeps the running session and its timer.
        if (current == request)
        {
            return@withContext ScanRequestResult.Success(0)
        }

        session?.stop("configuration changed")

        val interrupter = performer.handle(request.toScanConfig()) { update ->
            scanResults.publish(
                request.device,
                request.model,
                System.currentTimeMillis(),
                listOf(update)
            )
            // Reads the session field when the update arrives, so the count goes to whichever
            // session is active at that moment.
            session?.incrementAttempts()
        }

        eventLogger.logBatteryScanStart(request.requestId, request.description)

        session = ScanSession(request, interrupter, eventLogger)
        // The previous session's timer goes with it, so only the new session's own timer restarts it.
        scanJob?.cancel()
        scanJob = scope.launch {
            // TIMEOUT is 31 seconds, so the restart fires 31000 ms after this session started.
            delay(TIMEOUT.inWholeMilliseconds)

            val active = session
            if (active != null)
            {
                active.stop("restarting scan")
                // Clearing the session first lets the re-issued identical request pass both early
                // returns in startScan and start afresh.
                session = null
                startScan(active.request)
            }
        }

        ScanRequestResult.Success(0)
    }

    /**
     * Launching on the scope and joining makes the caller wait until the stop has run.
     */
    open suspend fun stopScan(requestId: String, reason: String): Unit = scope.launch {
        // The timer is cancelled and the session stopped only if the id matches.
        if (session?.request?.requestId == requestId)
        {
            scanJob?.cancel()
            scanJob = null

            // The field is cleared before stop so nothing else reaches this session after it is
            // interrupted.
            val active = session?.also { session = null }
            active?.stop(reason)
        }
    }.join()

    companion object
    {
        val TIMEOUT = 31.seconds
    }
}
