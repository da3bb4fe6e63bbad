package app.experiments

import app.storage.KeyValueStorageProvider

/**
 * Answers which experiments are on: each is switched on by "true" under its name in the
 * "experiments" storage; none is on by default.
 */
class ExperimentsController(storageProvider: KeyValueStorageProvider) {
    private val storage = storageProvider.getStorage("experiments")

    fun isEnabled(experiment: Experiment): Boolean = storage[experiment.name] == "true"
}
