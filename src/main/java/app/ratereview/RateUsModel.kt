/*
 * Decides whether the rate-us prompt is offered and publishes that as a state flow. The value
 * combines a click latch with a rate limit based on session count and the stored last show and
 * click times. That limit only applies when mocks are disabled and the no-limits experiment is
 * off. onStarClicked turns the latch off, and onStarShown stamps the show time.
 */
package app.ratereview

import app.environment.Environment
import app.experiments.Experiment
import app.experiments.ExperimentsController
import app.storage.TypedStorageEntry
import app.storage.KeyValueStorageProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

internal class RateUsModel(
    private val userSessionTracker: UserSessionTracker,
    private val environment: Environment,
    private val experimentsController: ExperimentsController,
    storageProvider: KeyValueStorageProvider,
) {
    private var starClickStorage = TypedStorageEntry.create<Long>("rate_us_star_click", storageProvider)
    private var starShowStorage = TypedStorageEntry.create<Long>("rate_us_star_show", storageProvider)
    private var showPrompt = true
    /**
     * Declared after the storage entries and showPrompt because initializers run top to bottom;
     * placed above them, this first evaluation would read unset fields.
     */
    private val showPromptState = MutableStateFlow(shouldShowPrompt())
    val promptFlow: Flow<Boolean> = showPromptState

    private fun shouldShowPrompt(): Boolean {
        // Both checks must hold to suppress the prompt: with 12 sessions and no stored times,
        // isRateLimited is false and the latch alone decides.
        if (isDisabledByExperiment() && isRateLimited())
            return false
        return showPrompt
    }

    private fun isRateLimited(): Boolean {
        // Too few chooser sessions so far
        if (userSessionTracker.sessionCount < 10)
            return true
        val lastShowTime = starShowStorage.get()
        if (lastShowTime != null && System.currentTimeMillis() - lastShowTime <= RateUsLimits.showLimitMillis)
            return true
        val lastClickTime = starClickStorage.get()
        if (lastClickTime != null && System.currentTimeMillis() - lastClickTime <= RateUsLimits.clickLimitMillis)
            return true
        return false
    }

    private fun isDisabledByExperiment(): Boolean {
        if (environment.mocks.isEnabled())
            return false
        return !experimentsController.isEnabled(Experiment.RATE_US_NO_LIMITS)
    }

    fun onStarClicked() {
        // Cleared before recomputing so the flow emits false, and it stays false for this instance
        // because nothing sets the latch back.
        showPrompt = false
        showPromptState.value = shouldShowPrompt()
        starClickStorage.set(System.currentTimeMillis())
    }

    fun onStarShown() {
        starShowStorage.set(System.currentTimeMillis())
    }
}
