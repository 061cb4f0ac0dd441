/*
 * Declares feature flag access: an initialize step taking an experiment user, and a per-feature
 * enabled check.
 */
package com.obmelor.app.domain.interactors

import com.amplitude.experiment.ExperimentUser
import com.obmelor.app.domain.models.FeatureName

interface FeatureToggleInteractor {
    suspend fun initialize(experimentUser: ExperimentUser)
    suspend fun isFeatureEnabled(featureName: FeatureName, forceUpdate: Boolean = false): Boolean
}
