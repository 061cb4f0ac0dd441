package com.obmelor.app.data.repositories

import com.amplitude.experiment.ExperimentUser
import com.obmelor.app.domain.models.FeatureName

/**
 * Both members suspend, so callers need a coroutine. forceUpdate defaults to false, so
 * isFeatureEnabled(name) never asks for a refresh.
 */
interface FeatureToggleRepository {
    /**
     * This method fetches the variant that is related to the provided [experimentUser].
     */
    suspend fun initialize(experimentUser: ExperimentUser)

    /**
     * @return [Boolean] that represents whether the feature is enabled or not.
     * @param featureName The name of the feature.
     * @param forceUpdate If true, it will force refresh the flags for the current user.
     */
    suspend fun isFeatureEnabled(
        featureName: FeatureName,
        forceUpdate: Boolean = false
    ): Boolean
}
