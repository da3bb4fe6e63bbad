/*
 * Builds one SerializersModule that lets Request and Response values be encoded and decoded by
 * concrete subtype, then merges in ScanSerializers' module.
 */
package app.bluetooth2

import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.plus
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import scan.history.ScanSerializers

object RequestSerializers {
	/**
	 * The trailing plus merges both modules, and conflicting serializers registered for the same
	 * class make the merge fail.
	 */
	val module: SerializersModule = SerializersModule {
		// A subtype left out of this list cannot be decoded polymorphically.
		polymorphic(Request::class) {
			subclass(BluetoothStatusRequest::class)
			subclass(BoundedDevicesRequest::class)
			subclass(ConnectionRequest::class)
			subclass(ConnectionCheckRequest::class)
			subclass(BluetoothDeviceEventRequest::class)
			subclass(BluetoothStateRequest::class)
			subclass(DeviceStateRequest::class)
			subclass(PinnedDeviceStateRequest::class)
		}
		polymorphic(Response::class) {
			subclass(BluetoothStatusResponse::class)
			subclass(BoundedDevicesResponse::class)
			subclass(ConnectionResponse::class)
			subclass(ConnectionCheckResponse::class)
			subclass(BluetoothDeviceEventResponse::class)
			subclass(BluetoothStateResponse::class)
			subclass(DeviceStateResponse::class)
			subclass(PinnedDeviceStateResponse::class)
		}
	} + ScanSerializers.module
}
