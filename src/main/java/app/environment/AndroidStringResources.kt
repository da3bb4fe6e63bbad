/*
 * Supplies every text the StringResources interface asks for by reading Android string resources
 * through the Context given at construction. Each override is a one-line lookup: it passes a fixed
 * R.string id to the same Resources object and returns the result, with no caching, formatting or
 * fallback. The single-letter overrides read ids whose names don't match the method letter, while
 * the remaining overrides read ids named after the method. The resources field is never reassigned
 * after construction, and no call order is required.
 */
package app.environment

import android.content.Context
import app.telriren.core.StringResources
import com.valvivel.telriren.R

/**
 * Implementation of [StringResources] backed by the Android string resources.
 */
internal class AndroidStringResources(context: Context) : StringResources {
    /**
     * Captured once from the context; each getter looks its string up on this object at call time,
     * so the returned text follows whatever configuration this Resources instance holds at that
     * moment.
     */
    private val resources = context.resources
    /**
     * Each single-letter override returns the text under one fixed id, and the letter and id don't
     * correspond (a reads p, b reads l, c reads J), so to change a text, edit the id inside that
     * override rather than go by the method name.
     */
    override fun a(): String = resources.getString(R.string.p)

    override fun b(): String = resources.getString(R.string.l)

    override fun c(): String = resources.getString(R.string.J)

    override fun d(): String = resources.getString(R.string.b0)

    override fun e(): String = resources.getString(R.string.f0)

    override fun f(): String = resources.getString(R.string.j)

    override fun g(): String = resources.getString(R.string.g)

    override fun h(): String = resources.getString(R.string.d0)

    override fun i(): String = resources.getString(R.string.X)

    override fun j(): String = resources.getString(R.string.Y)

    override fun k(): String = resources.getString(R.string.x)

    override fun l(): String = resources.getString(R.string.i)

    override fun m(): String = resources.getString(R.string.N)

    override fun n(): String = resources.getString(R.string.K)

    override fun o(): String = resources.getString(R.string.s)

    override fun p(): String = resources.getString(R.string.V)

    override fun q(): String = resources.getString(R.string.Z)

    override fun r(): String = resources.getString(R.string.t)

    override fun s(): String = resources.getString(R.string.a0)

    override fun t(): String = resources.getString(R.string.g0)

    /**
     * Ids are case-sensitive: u reads c while C below reads I, and E reads f while f above reads
     * j, so check the exact pairing before editing either.
     */
    override fun u(): String = resources.getString(R.string.c)

    override fun v(): String = resources.getString(R.string.r)

    override fun w(): String = resources.getString(R.string.G)

    override fun x(): String = resources.getString(R.string.y)

    override fun y(): String = resources.getString(R.string.k)

    override fun z(): String = resources.getString(R.string.e0)

    override fun A(): String = resources.getString(R.string.h)

    override fun B(): String = resources.getString(R.string.u)

    override fun C(): String = resources.getString(R.string.I)

    override fun D(): String = resources.getString(R.string.c0)

    override fun E(): String = resources.getString(R.string.f)

    override fun F(): String = resources.getString(R.string.L)

    override fun G(): String = resources.getString(R.string.q)

    override fun H(): String = resources.getString(R.string.M)

    override fun I(): String = resources.getString(R.string.W)

    override fun J(): String = resources.getString(R.string.v)

    override fun K(): String = resources.getString(R.string.T)

    override fun L(): String = resources.getString(R.string.m)

    override fun M(): String = resources.getString(R.string.w)

    /**
     * Last of the single-letter overrides; from here on each method reads the id spelled as its
     * own name in snake case, e.g. noPinnedDevice reads no_pinned_device.
     */
    override fun N(): String = resources.getString(R.string.U)

    override fun disconnected(): String = resources.getString(R.string.disconnected)

    override fun bluetoothOff(): String = resources.getString(R.string.bluetooth_off)

    override fun bluetoothTurningOn(): String = resources.getString(R.string.bluetooth_turning_on)

    override fun noPinnedDevice(): String = resources.getString(R.string.no_pinned_device)

    override fun tapToConnect(): String = resources.getString(R.string.tap_to_connect)

    override fun connecting(): String = resources.getString(R.string.connecting)

    override fun disconnecting(): String = resources.getString(R.string.disconnecting)

    override fun emptyItemsTitle(): String = resources.getString(R.string.empty_items_title)

    override fun emptyItemsDescription(): String = resources.getString(R.string.empty_items_description)

    override fun connectWaitTitle(): String = resources.getString(R.string.connect_wait_title)

    override fun connectWaitDescription(): String = resources.getString(R.string.connect_wait_description)

    override fun connectActionTitle(): String = resources.getString(R.string.connect_action_title)

    override fun bluetoothDisabledTitle(): String = resources.getString(R.string.bluetooth_disabled_title)

    override fun bluetoothDisabledDescription(): String = resources.getString(R.string.bluetooth_disabled_description)

    override fun enableBluetoothTitle(): String = resources.getString(R.string.enable_bluetooth_title)

    override fun noPairedDevicesTitle(): String = resources.getString(R.string.no_paired_devices_title)

    override fun noPairedDevicesDescription(): String = resources.getString(R.string.no_paired_devices_description)

    /**
     * The texts from here down mostly come in title and description pairs, each read with its own
     * id; nothing ties a pair together beyond a caller asking for both.
     */
    override fun titleNoDevice(): String = resources.getString(R.string.title_no_device)

    override fun descriptionNoDevice(): String = resources.getString(R.string.description_no_device)

    override fun titleNoPermission(): String = resources.getString(R.string.title_no_permission)

    override fun descriptionNoPermission(): String = resources.getString(R.string.description_no_permission)

    /**
     * Returned unformatted: getString with only an id leaves any placeholders in the stored text,
     * so callers must fill them, e.g. with String.format, before display.
     */
    override fun secondsAgoFormat(): String = resources.getString(R.string.seconds_ago_format)

    override fun minutesAgoFormat(): String = resources.getString(R.string.minutes_ago_format)

    /**
     * As with secondsAgoFormat, the raw pattern comes back with no argument substituted.
     */
    override fun elapsedFormat(): String = resources.getString(R.string.elapsed_format)

    override fun justNow(): String = resources.getString(R.string.just_now)

    override fun unknownTime(): String = resources.getString(R.string.unknown_time)

    override fun pinnedTitle(): String = resources.getString(R.string.pinned_title)

    override fun unknownDeviceHeader(): String = resources.getString(R.string.unknown_device_header)

    override fun unknownModelStatus(): String = resources.getString(R.string.unknown_model_status)

    override fun connectedText(): String = resources.getString(R.string.connected_text)

    override fun disconnectedText(): String = resources.getString(R.string.disconnected_text)

    override fun connectUnavailable(): String = resources.getString(R.string.connect_unavailable)

    override fun deviceNotSupportedWarning(): String = resources.getString(R.string.device_not_supported_warning)

    override fun noScanPermissionText(): String = resources.getString(R.string.no_scan_permission_text)

    override fun scanPermissionHint(): String = resources.getString(R.string.scan_permission_hint)

    /**
     * Only the stored text is returned; nothing here joins it to any error detail.
     */
    override fun scanErrorPrefix(): String = resources.getString(R.string.scan_error_prefix)

    override fun fineLocationTitle(): String = resources.getString(R.string.fine_location_title)

    override fun fineLocationDescription(): String = resources.getString(R.string.fine_location_description)

    override fun backgroundLocationTitle(): String = resources.getString(R.string.background_location_title)

    override fun backgroundLocationDescription(): String = resources.getString(R.string.background_location_description)

    override fun postNotificationTitle(): String = resources.getString(R.string.post_notification_title)

    /**
     * As for every getter here, an id missing from the resources raises
     * Resources.NotFoundException at call time instead of returning a default.
     */
    override fun postNotificationDescription(): String = resources.getString(R.string.post_notification_description)
}
