package app.bluetooth2

import app.telriren.core.Clock
import app.telriren.core.LogSettings
import app.telriren.core.Logger
import app.environment.Environment
import app.environment.FormFactor
import app.events.EventStream
import app.events.WearRequest
import app.events.WearResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import java.util.UUID

class WearRequestController(
    private val wearEventStream: EventStream,
    private val scope: CoroutineScope,
    private val environment: Environment,
    private val clock: Clock
) {
    internal val json = Json {
        // Registers the Request subtypes so polymorphic payloads can be decoded.
        serializersModule = RequestSerializers.module
        // Times that default to the current time (battery updatedAt, eventTime) must reach the other side as they are.
        encodeDefaults = true
    }

    /**
     * Expected only on phones. Other form factors log an error but still subscribe.
     */
    fun subscribe(processor: WearRequestProcessor) {
        if (environment.formFactor != FormFactor.PHONE) {
            Logger.log("")
        }
        scope.launch {
            wearEventStream.requests().collect { request ->
                val rawRequest = kotlin.runCatching {
                    json.decodeFromString<RawRequest>(request.payload)
                }
                // A request that fails to decode is logged and dropped, and collection continues.
                rawRequest.onFailure(::logException)
                if (rawRequest.isSuccess) {
                    dispatchRequest(rawRequest.getOrThrow(), processor)
                }
            }
        }
    }

    private suspend fun dispatchRequest(request: RawRequest, processor: WearRequestProcessor) {
        // Requests are decoded twice: first the envelope, then the Request held in its payload.
        val decodedRequest = kotlin.runCatching {
            json.decodeFromString(Request.serializer(), request.payload)
        }
        decodedRequest.onFailure(::logException)

        if (decodedRequest.isSuccess) {
            val ret = decodedRequest.getOrThrow()
            // Runs in its own coroutine, so a slow action doesn't hold up later requests.
            scope.launch { processRequest(request, ret, processor) }
        }
    }

    private fun logException(throwable: Throwable) {
        Logger.logError(throwable)
    }

    private suspend fun processRequest(
        rawRequest: RawRequest,
        request: Request,
        processor: WearRequestProcessor
    ) {
        // Builds the message only when logging is on.
        if (LogSettings.isEnabled) {
            val message = "Processing: $request -> ..."
            LogSettings.debugLogFor("WearRequestController", message)
                ?.log("WearRequestController", message)
        }
        // Catches the failure so the log shows it. A failed action is still answered, with an
        // empty payload that the requester reads as a failure, so it does not wait for ever.
        val response = kotlin.runCatching {
            processor.dispatchAction(request, rawRequest.previousResponseUptime)
        }
        response.onFailure(::logException)
        if (LogSettings.isEnabled) {
            val message = "Processed: $request -> $response"
            LogSettings.debugLogFor("WearRequestController", message)
                ?.log("WearRequestController", message)
        }

        val encodedResponse = rawRequest.let {
            // originRequestId lets the requester match this response to its request.
            RawResponse(
                originRequestId = it.requestId,
                payload = response.map { json.encodeToString(Response.serializer(), it) }.getOrDefault(""),
                remoteUptime = clock.now(),
                protocolVersion = "1"
            )
        }
        wearEventStream.sendResponse(WearResponse(json.encodeToString(RawResponse.serializer(), encodedResponse)))
    }

    internal fun generateUuid() = UUID.randomUUID().toString()

    internal suspend fun sendRequest(rawRequest: RawRequest): Result<RawResponse> {
        // Expected only on wear devices. Other form factors log an error but still send.
        if (environment.formFactor != FormFactor.WEAR) {
            Logger.log("")
        }

        val wearRequest = runCatching {
            WearRequest(json.encodeToString(RawRequest.serializer(), rawRequest))
        }
        if (wearRequest.isFailure) {
            return Result.failure(
                RuntimeException("Error packing request", wearRequest.exceptionOrNull())
            )
        }
        wearEventStream.sendRequest(wearRequest.getOrThrow())
        // Wait for the first decodable response that answers this request
        val result = wearEventStream
            .responses()
            .mapNotNull { event ->
                val rawResponse =
                    runCatching { json.decodeFromString(RawResponse.serializer(), event.payload) }
                // Undecodable responses are logged and skipped.
                rawResponse.onFailure { Logger.log("Json decoding failed! Json: '${event.payload}'", it) }
                rawResponse.getOrNull()
            }
            .first { it.originRequestId == rawRequest.requestId }
        if (rawRequest.requestId != result.originRequestId) {
            Logger.log("${rawRequest.requestId} != ${result.originRequestId}")
        }
        return Result.success(result)
    }

    /**
     * Sends [request] to the phone and decodes the answer; an answer of another type is a failure.
     */
    internal suspend inline fun <reified T : Response> sendRequestToPhone(request: Request): Result<T> =
        sendRequest(RawRequest(generateUuid(), json.encodeToString(Request.serializer(), request), null, "1"))
            .mapCatching { json.decodeFromString(Response.serializer(), it.payload) as T }

    /**
     * Long-polls the phone: sends [first], then the request [next] builds from each answer, with the
     * phone's uptime of the last answer. An unreadable answer resends the same request; a failed
     * send ends the loop, as does cancelling the caller's scope.
     */
    internal suspend inline fun <reified T : Response> sendRecurrentRequestToPhone(first: Request, next: (T) -> Request) {
        var request = first
        var remoteUptime: Long? = null
        while (true) {
            val response = sendRequest(
                RawRequest(generateUuid(), json.encodeToString(Request.serializer(), request), remoteUptime, "1")
            ).getOrElse {
                Logger.logError(it)
                return
            }
            remoteUptime = response.remoteUptime
            val answer = runCatching { json.decodeFromString(Response.serializer(), response.payload) as T }
                .onFailure { Logger.logError(it) }
                .getOrNull() ?: continue
            request = next(answer)
        }
    }
}
