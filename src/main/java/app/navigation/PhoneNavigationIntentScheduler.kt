package app.navigation

import app.bluetooth2.NavigationIntentRequest
import app.bluetooth2.NavigationIntentResponse
import app.bluetooth2.WearRequestController
import app.telriren.core.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import navigation.PhoneNavigationIntent

/**
 * Asks the phone to open a screen: sends a NavigationIntentRequest and returns at once; a failure
 * is only logged.
 */
class PhoneNavigationIntentScheduler(
    private val wearRequestController: WearRequestController,
    private val scope: CoroutineScope,
) {
    fun schedule(intent: PhoneNavigationIntent) {
        scope.launch {
            wearRequestController.sendRequestToPhone<NavigationIntentResponse>(NavigationIntentRequest(intent))
                .onFailure { Logger.logError(it) }
        }
    }
}
