/*
 * Robolectric tests of how the phone app answers a watch over the in-process data layer shadow.
 * phone() starts the Pods rig with a headset-class device, routes the "phone" node into
 * DataLayerListenerService and resumes a core session. watchEnd() makes "watch" a bare node whose
 * incoming messages pile up in a queue, while watch() puts a real WEAR core on that id instead.
 * Requests travel as Request JSON nested in RawRequest JSON inside a WearRequest payload, and
 * answers are unwrapped in reverse. Replies wait on main-looper timers, so every wait goes through
 * await.
 */
package wear

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import app.analytics.BluetoothEventTracker
import app.analytics.UserEventLogger
import app.battery.scan.BatteryInfo
import app.battery.scan.BatteryUpdate
import app.battery.scan.Payload
import app.bluetooth2.BluetoothStatusRequest
import app.bluetooth2.BluetoothStatusResponse
import app.bluetooth2.BoundedDevicesRequest
import app.bluetooth2.BoundedDevicesResponse
import app.bluetooth2.ConnectionRequest
import app.bluetooth2.ConnectionResponse
import app.bluetooth2.DeviceBatteryRequest
import app.bluetooth2.DeviceBatteryResponse
import app.bluetooth2.PinnedDeviceStateRequest
import app.bluetooth2.PinnedDeviceStateResponse
import app.bluetooth2.RawRequest
import app.bluetooth2.RawResponse
import app.bluetooth2.Request
import app.bluetooth2.Response
import app.bluetooth2.WearRequestController
import app.brivaza.MessageListener
import app.brivaza.MessageRouter
import app.brivaza.WearDeviceComponent
import app.device.DeviceModel
import app.environment.FormFactor
import app.events.AppMessage
import app.events.EventStream
import app.events.WearRequest
import app.events.WearResponse
import app.storage.KeyValueStorageProvider
import app.telriren.core.Clock
import app.wear.sync.PinnedDeviceOnPhone
import battery.Pods
import battery.proximity
import bluetooth.BluetoothDependencies
import com.valvivel.telriren.App
import com.valvivel.telriren.DataLayerListenerService
import domain.AppCore
import filters.EventLoggerFilters
import java.time.Duration
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import wear.main.MainUiState
import wear.main.MainUiState.WearTileViewModel

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWearable::class], instrumentedPackages = ["com.google.android.gms.wearable.Wearable"])
class WearLinkTest {
    /**
     * Only this controller's json is used, so the test encodes and decodes envelopes with the
     * app's own Json settings.
     */
    private val json = WearRequestController(EventStream(), MainScope(), App.config, Clock { 0L }).json
    /**
     * Registers a shadow BluetoothHeadset as the adapter's HEADSET proxy; the tests read its
     * connectedDevices to see what the phone connected.
     */
    private val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java).also {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, it)
    }

    /** Runs the main looper, its clock moving on (the app waits on timers there), until the condition holds. */
    private fun await(condition: () -> Boolean) {
        // At most 400 rounds of 50 ms looper time, about 20 s simulated, each followed by 20 ms of
        // real sleep so work on other threads can progress.
        repeat(400) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached")
    }

    /** Makes this device an audio/video headset (class 0x240404), as AirPods are. */
    private fun BluetoothDevice.headset() = apply { shadowOf(this).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java, ClassParameter.from(Int::class.java, 0x240404))) }

    /** The phone: pinned AirPods Pro (a headset), connected, scanned while its activity is resumed; on the link as "phone". */
    private fun phone(): Pods = Pods().also { it.pods.headset() }.start().also { pods ->
        shadowOf(pods.adapter).setEnabled(true)
        // Messages for "phone" reach a created DataLayerListenerService rather than the core
        // directly.
        val service = Robolectric.buildService(DataLayerListenerService::class.java).create().get()
        DataLayerLink.connect(pods.app, "phone", "mobile", service::onMessageReceived)
        pods.component.core.bindSession(MainScope()).resume()
    }

    /** A watch in this process: the app's core built for WEAR on its own storage, on the link as "watch". */
    private fun watch(app: Application): AppCore {
        // Same Application, but every preference file gets a "watch_" prefix, so the watch's
        // stored state stays apart from the phone's in one process.
        val context = object : ContextWrapper(app) {
            override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("watch_$name", mode)
            // The watch hears no advertisement of its own: only the phone's scan gets them.
            override fun checkPermission(permission: String, pid: Int, uid: Int) =
                if (permission == Manifest.permission.BLUETOOTH_SCAN) PackageManager.PERMISSION_DENIED else super.checkPermission(permission, pid, uid)
        }
        // lateinit because the link callback is registered before the core it feeds exists; a
        // message arriving before the assignment below would throw
        // UninitializedPropertyAccessException.
        lateinit var listener: MessageListener
        DataLayerLink.connect(context, "watch", "wear") { listener.onMessageReceived(it) }
        val env = App.config.copy(formFactor = FormFactor.WEAR)
        val logger = UserEventLogger(emptyList())
        val core = AppCore(env, BluetoothDependencies(env, context, BluetoothEventTracker(logger), null), logger, KeyValueStorageProvider(context), EventLoggerFilters())
        // Messages for "watch" are parsed by AppMessage.parse and passed into the watch core's
        // event stream.
        listener = MessageListener(MessageRouter(AppMessage::parse, core.eventStream()::receive))
        return core
    }

    /** Stands for the watch on the link: what the phone sends it lands in the returned queue. */
    private fun watchEnd(pods: Pods) = LinkedBlockingQueue<AppMessage>().also { answers ->
        DataLayerLink.connect(ContextWrapper(pods.app), "watch", "wear") { answers.add(AppMessage.parse(it.path, it.data)!!) }
    }

    /**
     * Nests the request twice: Request to JSON, that JSON into a RawRequest with a fresh random
     * id, the RawRequest to JSON, and that into a WearRequest whose payload bytes are returned.
     */
    private fun requestBytes(request: Request) = WearRequest(json.encodeToString(RawRequest.serializer(),
        RawRequest(UUID.randomUUID().toString(), json.encodeToString(Request.serializer(), request), null, "1"))).payload()

    /**
     * Each delivery creates a new service and hands it a message marked as sent by "watch".
     */
    private fun deliver(path: String, data: ByteArray) =
        Robolectric.buildService(DataLayerListenerService::class.java).create().get().onMessageReceived(LinkMessage(path, data, "watch"))

    /**
     * Waits for the first queued message, which must be a WearResponse or the cast throws, then
     * decodes the RawResponse and the Response inside its payload.
     */
    private fun answer(answers: LinkedBlockingQueue<AppMessage>): Response {
        await { answers.isNotEmpty() }
        val raw = json.decodeFromString(RawResponse.serializer(), (answers.poll() as WearResponse).payload)
        return json.decodeFromString(Response.serializer(), raw.payload)
    }

    @Test
    fun phoneAnswersTheWatchsRequests() {
        val pods = phone()
        val answers = watchEnd(pods)
        // Relies on each request getting exactly one answer, taken from the front of the queue in
        // order.
        fun ask(request: Request): Response = deliver(AppMessage.PATH, requestBytes(request)).let { answer(answers) }

        assertEquals(PinnedDeviceStateResponse(PinnedDeviceOnPhone(pods.device, DeviceModel.AIRPODS_PRO)), ask(PinnedDeviceStateRequest(null)))
        assertEquals(BluetoothStatusResponse(true), ask(BluetoothStatusRequest))
        assertEquals(BoundedDevicesResponse(listOf(pods.device)), ask(BoundedDevicesRequest))
        // Sent without waiting; the advertisement below is delivered first, and only then is the
        // battery answer read.
        deliver(AppMessage.PATH, requestBytes(DeviceBatteryRequest(Payload(pods.device, DeviceModel.AIRPODS_PRO, Payload.PowerMode.LOW_POWER), null)))
        pods.deliver(pods.advert(proximity(0x00, 0x86, 0x03)))
        val battery = ((answer(answers) as DeviceBatteryResponse).batteryRequestResult as BatteryUpdate.Success).battery as BatteryInfo
        assertEquals(listOf(0.8f, 0.6f, 0.3f), listOf(battery.left, battery.right, battery.case))
        // The phone connects through the registered headset proxy, which then lists the pinned
        // device.
        assertEquals(ConnectionResponse(pods.device, true), ask(ConnectionRequest(pods.device, true)))
        assertEquals(listOf(pods.pods), headset.connectedDevices)
    }

    @Test
    fun malformedMessagesAreIgnored() {
        val pods = phone()
        val answers = watchEnd(pods)
        // Three inputs the phone must drop: text that is not JSON, a valid request on another
        // path, and an envelope holding only a requestId.
        deliver(AppMessage.PATH, "{not json".toByteArray())
        deliver("/another/path", requestBytes(BluetoothStatusRequest))
        deliver(AppMessage.PATH, WearRequest("{\"requestId\":1}").payload())
        deliver(AppMessage.PATH, requestBytes(BoundedDevicesRequest))
        // answer() takes the front of the queue, so a bounded-devices reply here shows the three
        // earlier messages got none before it, and the null poll shows nothing followed.
        assertEquals(BoundedDevicesResponse(listOf(pods.device)), answer(answers))
        assertNull(answers.poll())
    }

    @Test
    fun watchModelsShowThePhonesPinnedDeviceAndBatteryAndAskItToConnect() {
        val pods = phone()
        // The watch core takes over the "watch" node id, so the phone's replies now reach this
        // core instead of a queue.
        val core = watch(pods.app)
        core.bindSession(MainScope()).resume()
        // Reflection reads the private wearDeviceComponent field, so renaming that field breaks
        // this test.
        val wear = AppCore::class.java.getDeclaredField("wearDeviceComponent").apply { isAccessible = true }.get(core) as WearDeviceComponent
        var tile: WearTileViewModel? = null
        // Both flows are collected on MainScope, so tile and screen change only while await idles
        // the main looper.
        wear.getTileScreenModel().state.onEach { tile = it }.launchIn(MainScope())
        var screen: MainUiState? = null
        wear.getMainViewModel().uiState.onEach { screen = it }.launchIn(MainScope())

        await { tile?.connected == true }
        await { (screen as? WearTileViewModel)?.title == "AirPods Pro" }
        pods.deliver(pods.advert(proximity(0x00, 0x86, 0x03)))
        await { tile?.batteryCase != null }
        assertEquals(listOf("AirPods Pro", 0.8f, 0.6f, 0.3f), tile!!.run { listOf(title, batteryLeft, batteryRight, batteryCase) })

        // A disconnect broadcast for the pinned device: the tile must turn disconnected, and
        // onToggle must make the phone reconnect through the headset proxy.
        pods.component.handleIntent(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, pods.pods))
        await { tile?.connected == false }
        tile!!.onToggle()
        await { headset.connectedDevices == listOf(pods.pods) }

        // The phone pins other AirPods: the watch follows with their levels.
        val other = pods.adapter.getRemoteDevice("66:55:44:33:22:11").headset().also { shadowOf(it).setName("Den AirPods") }
        shadowOf(pods.adapter).setBondedDevices(setOf(pods.pods, other))
        // The app's own device object for the new address, read from the bonded set just replaced,
        // is needed to set its model and pin it.
        val device = runBlocking { pods.component.core.deviceConnector().readBondedDevices() }.single { it.address == other.address }
        pods.component.core.deviceModelStore().setModel(device, DeviceModel.AIRPODS_3)
        pods.component.handleIntent(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other))
        pods.component.core.pinnedDeviceProvider().setDefaultDevice(device)
        await { tile?.title == "Den AirPods" && tile?.connected == true }
        pods.deliver(pods.advert(proximity(0x00, 0x42, 0x05), other))
        await { tile?.batteryCase == 0.5f }
        assertEquals(listOf(0.4f, 0.2f), tile!!.run { listOf(batteryLeft, batteryRight) })
    }

    @Test
    fun envelopesRoundTripThroughJson() {
        // The null right level and caseCharging check that optional values survive the nested
        // encoding.
        val response: Response = DeviceBatteryResponse(BatteryUpdate.Success(BatteryInfo(0.5f, null, 0.9f, caseCharging = true)))
        val raw = RawResponse("id", json.encodeToString(Response.serializer(), response), 42L, "1")
        // Checks two levels: the outer RawResponse after a JSON round trip, then the Response
        // decoded from its payload.
        val back = json.decodeFromString(RawResponse.serializer(), json.encodeToString(RawResponse.serializer(), raw))
        assertEquals(raw, back)
        assertEquals(response, json.decodeFromString(Response.serializer(), back.payload))
    }
}
