package app.bluetooth2

import app.battery.notification.debugLogOrNull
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
    private val json = Json {
        // Registers the Request subtypes so polymorphic payloads can be decoded.
        serializersModule = RequestSerializers.serializersModule
    }

    /**
     * Expected only on phones. Other form factors log an error but still subscribe.
     */
    fun subscribe(processor: DevicePickerViewModel) {
        if (environment.formFactor != FormFactor.PHONE) {
            Logger.logError("")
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

    private suspend fun dispatchRequest(request: RawRequest, devicePicker: DevicePickerViewModel) {
        // Requests are decoded twice: first the envelope, then the Request held in its payload.
        val decodedRequest = kotlin.runCatching {
            json.decodeFromString(Request.serializer(), request.payload)
        }
        decodedRequest.onFailure(::logException)

        if (decodedRequest.isSuccess) {
            val ret = decodedRequest.getOrThrow()
            // Runs in its own coroutine, so a slow action doesn't hold up later requests.
            scope.launch { processRequest(request, ret, devicePicker) }
        }
    }

    private fun logException(throwable: Throwable) {
        Logger.logError(throwable)
    }

    private suspend fun processRequest(
        rawRequest: RawRequest,
        request: Request,
        devicePicker: DevicePickerViewModel
    ) {
        // Builds the message only when logging is on.
        if (LogSettings.isEnabled) {
            val message = "Processing: $request -> ..."
            LogSettings.debugLogOrNull("WearRequestController", message)
                ?.log("WearRequestController", message)
        }
        // Catches the failure so the log shows it. getOrThrow below rethrows it, and then no
        // response is sent.
        val response = kotlin.runCatching {
            devicePicker.dispatchAction(request, rawRequest.previousResponseUptime)
        }
        if (LogSettings.isEnabled) {
            val message = "Processed: $request -> $response"
            LogSettings.debugLogOrNull("WearRequestController", message)
                ?.log("WearRequestController", message)
        }

        val encodedResponse = rawRequest.let {
            // originRequestId lets the requester match this response to its request.
            RawResponse(
                originRequestId = it.requestId,
                payload = json.encodeToString(Response.serializer(), response.getOrThrow()),
                uptime = clock.now(),
                version = "1"
            )
        }
        wearEventStream.sendEvent(WearResponse(json.encodeToString(RawResponse.serializer(), encodedResponse)))
    }

    private fun generateUuid() = UUID.randomUUID().toString()

    private suspend fun sendRequest(rawRequest: RawRequest): Result<RawResponse> {
        // Expected only on wear devices. Other form factors log an error but still send.
        if (environment.formFactor != FormFactor.WEAR) {
            Logger.logError("")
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
                rawResponse.onFailure { Logger.logError("Json decoding failed! Json: '${event.payload}'", it) }
                rawResponse.getOrNull()
            }
            .first { it.originRequestId == rawRequest.requestId }
        if (rawRequest.requestId != result.originRequestId) {
            Logger.logError("${rawRequest.requestId} != ${result.originRequestId}")
        }
        return Result.success(result)
    }
}
