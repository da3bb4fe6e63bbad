/*
 * Registers concrete serializers for the polymorphic battery types inside ScanResult. This lets
 * history JSON resolve BatteryUpdate as Success or ScanError, and BatteryState as BatteryInfo,
 * when encoding and decoding.
 */
package scan.history

import app.battery.scan.BatteryInfo
import app.battery.scan.BatteryState
import app.battery.scan.BatteryUpdate
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

internal object ScanSerializers {
    val module = SerializersModule {
        polymorphic(BatteryUpdate::class) {
            subclass(BatteryUpdate.Success::class, BatteryUpdate.Success.serializer())
            subclass(BatteryUpdate.ScanError::class, BatteryUpdate.ScanError.serializer())
        }

        polymorphic(BatteryState::class) {
            subclass(BatteryInfo::class, BatteryInfo.serializer())
        }
    }
}
