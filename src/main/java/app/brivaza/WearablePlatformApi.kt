/*
 * Sends app messages to, and reports the availability of, reachable Wearable nodes that advertise
 * the "mobile" or "wear" capability. Each send or availability check queries the capability client
 * afresh and inverts its capability-to-nodes result into a node-to-capabilities map. It then keeps
 * the nodes that match either capability. Messages go to those nodes one at a time through the
 * message client, and a registered listener gets a recomputed availability whenever the "wear"
 * capability changes. Both clients are created lazily on first use.
 */
package app.brivaza

import android.content.Context
import app.availability.Availability
import app.telriren.core.LogSettings
import app.events.AppMessage
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class WearablePlatformApi(
    private val context: Context,
) : PlatformApi {
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)

    /**
     * The lazy blocks call createMessageClient and createCapabilityClient only on first access,
     * after the constructor has already set those later-declared fields.
     */
    private val messageClientLazy = lazy { createMessageClient() }
    private val capabilityClientLazy = lazy { createCapabilityClient() }
    private val capabilityClient: CapabilityClient get() = capabilityClientLazy.value
    private val messageClient: MessageClient get() = messageClientLazy.value
    private val createMessageClient = { Wearable.getMessageClient(context) }
    private val createCapabilityClient = { Wearable.getCapabilityClient(context) }

    override suspend fun sendMessage(
        event: AppMessage,
        path: String,
    ): Result<Boolean> {
        val nodeIds =
            getMobileOrWearNodeIds(capabilityClient).getOrElse { e ->
                return Result.failure(RuntimeException("Capabilities gathering failed!", e))
            }
        logln { "Dispatching: $event to '$path' (got ${nodeIds.size} nodes)!" }
        // Having no reachable matching node gives success(false), which is distinct from a
        // capability query error, which gives a failure.
        if (nodeIds.isEmpty()) {
            return Result.success(false)
        }
        for (node in nodeIds) {
            try {
                val returnCode = messageClient.sendMessage(node.id, path, event.payload()).await()
                logln { "Dispatch $event to ${node.id} -> $returnCode!" }
            } catch (e: Exception) {
                // The first failing node ends the loop, so later nodes get nothing while earlier
                // ones have already received the message.
                return Result.failure(RuntimeException("Sending to ${node.id} failed!", e))
            }
        }
        return Result.success(true)
    }

    override suspend fun isAvailable(): Availability {
        val nodeIds =
            getMobileOrWearNodeIds(capabilityClient).getOrNull()
        return if (nodeIds.isNullOrEmpty()) {
            Availability.NOT_AVAILABLE
        } else {
            Availability.AVAILABLE
        }
    }

    override fun registerListener(listener: (Availability) -> Unit) {
        // Only changes to the "wear" capability trigger this callback.
        capabilityClient.addListener(
            { capabilityInfo ->
                onCapabilityChanged(listener, capabilityInfo)
            },
            "wear",
        )
    }

    private fun onCapabilityChanged(
        listener: (Availability) -> Unit,
        capabilityInfo: CapabilityInfo,
    ) {
        // The change info is not read; availability is recomputed from a fresh query on a
        // Dispatchers.Default coroutine, so the listener runs on that background thread.
        scope.launch {
            listener(isAvailable())
        }
    }

    private suspend fun getMobileOrWearNodeIds(capabilityClient: CapabilityClient): Result<Set<Node>> =
        try {
            // For node A with {mobile} and node B with {other}, only A is kept.
            Result.success(
                gatherCapabilityMap(capabilityClient)
                    .filterValues { cap -> "mobile" in cap || "wear" in cap }.keys,
            )
        } catch (e: Exception) {
            Result.failure(e)
        }

    private suspend fun gatherCapabilityMap(capabilityClient: CapabilityClient): Map<Node, Set<String>> {
        // For example, "wear"→[A] and "mobile"→[A, B] become A→{wear, mobile} and B→{mobile}.
        return capabilityClient
            .getAllCapabilities(CapabilityClient.FILTER_REACHABLE)
            .await()
            .flatMap { (capability, info) ->
                info.nodes.map { node -> node to capability }
            }.groupBy({ it.first }, { it.second })
            .mapValues { it.value.toSet() }
    }

    // Builds the message only when logging is enabled and writes it to every configured logger.
    private inline fun logln(message: () -> String) {
        if (LogSettings.isEnabled) {
            val text = message()
            LogSettings.logger.log(TAG, text)
            LogSettings.debugLog?.log(TAG, text)
        }
    }

    companion object {
        private const val TAG = "WearablePlatformApiReal"
    }
}
