// STAND-IN (tests only) for the Wear Data Layer of Google Play services, which is not here: a Robolectric
// shadow of play-services' Wearable hands out message and capability clients that deliver inside this
// process. Every Context given to DataLayerLink.connect is a node, the other connected nodes are its
// reachable peers, and a message sent to a node goes to that node's receiver. Use with
// @Config(shadows = [ShadowWearable::class], instrumentedPackages = ["com.google.android.gms.wearable.Wearable"]).
package wear

import android.content.Context
import android.net.Uri
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.Wearable
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object DataLayerLink {
    class Peer(val context: Context, val node: LinkNode, val capability: String, val receive: (MessageEvent) -> Unit)

    /** By node id: connecting a node again (the next test's phone) replaces the one before. */
    private val peers = ConcurrentHashMap<String, Peer>()

    fun connect(context: Context, id: String, capability: String, receive: (MessageEvent) -> Unit) {
        peers[id] = Peer(context, LinkNode(id), capability, receive)
    }

    fun others(context: Context) = peers.values.filter { it.context !== context }

    fun self(context: Context) = peers.values.single { it.context === context }
}

data class LinkNode(private val id: String) : Node {
    override fun getId() = id
    override fun getDisplayName() = id
    override fun isNearby() = true
}

data class LinkMessage(private val path: String, private val data: ByteArray, private val source: String) : MessageEvent {
    override fun getRequestId() = 0
    override fun getPath() = path
    override fun getSourceNodeId() = source
    override fun getData() = data
}

@Implements(Wearable::class)
class ShadowWearable {
    companion object {
        @JvmStatic
        @Implementation
        fun getMessageClient(context: Context): MessageClient = LinkMessageClient(context)

        @JvmStatic
        @Implementation
        fun getCapabilityClient(context: Context): CapabilityClient = LinkCapabilityClient(context)
    }
}

private class LinkMessageClient(private val from: Context) : MessageClient(from, GoogleApi.Settings.DEFAULT_SETTINGS) {
    /**
     * Delivers at once on the caller's thread and returns 0, whereas the Play services client
     * sends asynchronously and completes its Task with the message's request id.
     */
    override fun sendMessage(nodeId: String, path: String, data: ByteArray?): Task<Int> {
        DataLayerLink.others(from).single { it.node.id == nodeId }
            .receive(LinkMessage(path, data!!, DataLayerLink.self(from).node.id))
        return Tasks.forResult(0)
    }

    override fun sendRequest(nodeId: String, path: String, data: ByteArray?): Task<ByteArray> = TODO()
    override fun addListener(listener: OnMessageReceivedListener): Task<Void> = TODO()
    override fun addListener(listener: OnMessageReceivedListener, uri: Uri, filter: Int): Task<Void> = TODO()
    override fun addRpcService(service: RpcService, path: String): Task<Void> = TODO()
    override fun addRpcService(service: RpcService, path: String, node: String): Task<Void> = TODO()
    override fun removeListener(listener: OnMessageReceivedListener): Task<Boolean> = TODO()
    override fun removeRpcService(service: RpcService): Task<Boolean> = TODO()
}

private class LinkCapabilityClient(private val from: Context) : CapabilityClient(from, GoogleApi.Settings.DEFAULT_SETTINGS) {
    /**
     * The filter argument is ignored, so every other connected node counts, unlike the library's
     * client, which can limit the result to reachable nodes.
     */
    override fun getAllCapabilities(filter: Int): Task<Map<String, CapabilityInfo>> =
        Tasks.forResult(DataLayerLink.others(from).groupBy { it.capability }.mapValues { (name, peers) ->
            object : CapabilityInfo {
                override fun getName() = name
                override fun getNodes(): Set<Node> = peers.map { it.node }.toSet()
            }
        })

    /**
     * Reports success without keeping the listener, so capability changes are never signalled,
     * unlike the library.
     */
    override fun addListener(listener: OnCapabilityChangedListener, capability: String): Task<Void> = Tasks.forResult(null)
    override fun addListener(listener: OnCapabilityChangedListener, uri: Uri, filter: Int): Task<Void> = TODO()
    override fun addLocalCapability(capability: String): Task<Void> = TODO()
    override fun getCapability(capability: String, filter: Int): Task<CapabilityInfo> = TODO()
    override fun removeListener(listener: OnCapabilityChangedListener): Task<Boolean> = TODO()
    override fun removeListener(listener: OnCapabilityChangedListener, capability: String): Task<Boolean> = TODO()
    override fun removeLocalCapability(capability: String): Task<Void> = TODO()
}
