package app.brivaza

import app.availability.Availability
import app.events.AppMessage

/** The link to the paired device (the Wear Data Layer); WearablePlatformApi is the real one. */
interface PlatformApi {
    /** Success(false): no node to send to. */
    suspend fun sendMessage(event: AppMessage, path: String): Result<Boolean>

    suspend fun isAvailable(): Availability

    fun registerListener(listener: (Availability) -> Unit)
}
