package app.events

import app.telriren.core.LogSettings
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * The messages between the phone and the watch. What arrives over the Data Layer comes in through
 * [receive]; what is sent waits in [outgoing] until BrivaZaDispatcher delivers it. Requests and
 * outgoing messages are queued until their one reader takes them; responses go to every waiting
 * requester.
 */
class EventStream {
    private val incomingRequests = Channel<WearRequest>(Channel.UNLIMITED)
    private val incomingResponses = MutableSharedFlow<WearResponse>(extraBufferCapacity = 64)
    private val outgoingMessages = Channel<AppMessage>(Channel.UNLIMITED)

    fun requests(): Flow<WearRequest> = incomingRequests.receiveAsFlow()

    fun responses(): Flow<WearResponse> = incomingResponses

    fun sendRequest(request: WearRequest) = send(request)

    fun sendResponse(response: WearResponse) = send(response)

    fun send(message: AppMessage) {
        outgoingMessages.trySend(message)
    }

    fun outgoing(): Flow<AppMessage> = outgoingMessages.receiveAsFlow()

    fun receive(message: AppMessage) {
        when (message) {
            is WearRequest -> incomingRequests.trySend(message)
            is WearResponse -> incomingResponses.tryEmit(message)
            is TextEvent -> if (LogSettings.isEnabled) {
                LogSettings.debugLogFor("EventStream", message.text)?.log("EventStream", message.text)
            }
        }
    }
}
