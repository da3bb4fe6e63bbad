/*
 * Publishes connection details to collectors through a shared flow, emitting each item from a
 * coroutine on the default scope so publish returns without waiting.
 */
package connection

import app.telriren.core.ThreadScopes
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import app.device.ConnectionDetails

open class ConnectionDetailsChannel(
        threadUtil: ThreadScopes
) {

    private val scope = threadUtil.defaultScope

    /**
     * Buffers up to 1000 items with no replay, so late collectors miss earlier items; a full
     * buffer suspends the launched emit.
     */
    private val channel = MutableSharedFlow<ConnectionDetails>(1000, 0)

    open val detailsFlow: Flow<ConnectionDetails> = channel

    open fun publish(connectionDetails: ConnectionDetails) {
        scope.launch {
            channel.emit(connectionDetails)
        }
    }
}
