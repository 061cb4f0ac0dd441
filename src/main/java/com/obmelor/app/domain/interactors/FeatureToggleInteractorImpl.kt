/*
 * Forwards feature flag setup and checks to the repository unchanged and keeps no state of its
 * own.
 */
package com.obmelor.app.domain.interactors

import com.amplitude.experiment.ExperimentUser
import com.obmelor.app.data.repositories.FeatureToggleRepository
import com.obmelor.app.domain.models.FeatureName

class FeatureToggleInteractorImpl(
    private val repository: FeatureToggleRepository,
) : FeatureToggleInteractor {
    override suspend fun initialize(experimentUser: ExperimentUser) {
        repository.initialize(experimentUser)
    }

    /**
     * The forceUpdate default of false comes from the interface, since a Kotlin override cannot
     * redeclare default values.
     */
    override suspend fun isFeatureEnabled(featureName: FeatureName, forceUpdate: Boolean): Boolean {
        return repository.isFeatureEnabled(featureName, forceUpdate)
    }
}
