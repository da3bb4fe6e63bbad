package app.availability

import app.brivaza.PlatformApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Whether the paired device is reachable: asked of the platform at start and on [reconnect], and
 * updated by the platform's capability changes. NOT_AVAILABLE until the first answer.
 */
class PairedDeviceState(
    private val platformApi: PlatformApi,
    private val scope: CoroutineScope,
) {
    private val mutableAvailability = MutableStateFlow(Availability.NOT_AVAILABLE)
    val availability: StateFlow<Availability> = mutableAvailability

    init {
        platformApi.registerListener { mutableAvailability.value = it }
        reconnect()
    }

    fun reconnect() {
        scope.launch { mutableAvailability.value = platformApi.isAvailable() }
    }
}
