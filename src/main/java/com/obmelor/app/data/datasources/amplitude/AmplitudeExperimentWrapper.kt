package com.obmelor.app.data.datasources.amplitude

import com.amplitude.experiment.ExperimentClient
import com.amplitude.experiment.ExperimentUser
import com.amplitude.experiment.Variant

/**
 * Blocks while fetching, so callers run it off the main thread.
 */
class AmplitudeExperimentWrapper(private val amplitudeExperiment: ExperimentClient) {

    private var user: ExperimentUser? = null

    fun initialize(experimentUser: ExperimentUser) {
        user = experimentUser
        amplitudeExperiment.fetch(experimentUser).get()
    }

    /** Fetches again for the user given to initialize. */
    fun refresh() {
        user?.let { amplitudeExperiment.fetch(it).get() }
    }

    fun variant(key: String): Variant = amplitudeExperiment.variant(key)
}
