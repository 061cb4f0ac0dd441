/*
 * Answers feature-flag queries from Amplitude Experiment variants and caches each non-empty
 * variant value in preferences storage under the feature key. initialize must complete before
 * isFeatureEnabled reads remote variants. Until then, and whenever a variant lookup throws, the
 * answer comes from the cached string instead. A feature counts as enabled only when its value
 * equals "on".
 */
package com.obmelor.app.data.repositories

import android.util.Log
import com.amplitude.experiment.ExperimentUser
import com.amplitude.experiment.Variant
import com.obmelor.app.data.datasources.amplitude.AmplitudeExperimentWrapper
import com.obmelor.app.data.datasources.preferences.PreferencesStorage
import com.obmelor.app.domain.models.FeatureName
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "FeatureToggleRepository"

class FeatureToggleRepositoryImpl(
    private val amplitudeExperimentWrapper: AmplitudeExperimentWrapper,
    private val preferencesStorage: PreferencesStorage
) : FeatureToggleRepository {

    /**
     * This flag is set in finally, so it becomes true after the first initialize call even when
     * the fetch failed or was cancelled. Later calls then return without fetching again.
     */
    private val isInitialized = AtomicBoolean(false)

    override suspend fun initialize(experimentUser: ExperimentUser): Unit = withContext(Dispatchers.IO) {
        if (isInitialized.get()) return@withContext
        try {
            amplitudeExperimentWrapper.initialize(experimentUser)
        } catch (e: CancellationException) {
            throw e
        } catch (throwable: Throwable) {
            Log.e(TAG, "Experiments fetch failed", throwable)
        } finally {
            isInitialized.set(true)
        }
    }

    override suspend fun isFeatureEnabled(
        featureName: FeatureName,
        forceUpdate: Boolean
    ): Boolean = withContext(Dispatchers.IO) {
        // Before initialization the remote wrapper is not consulted. A cached "on" yields true,
        // any other cached value yields false, and no cached value yields false with a warning.
        if (!isInitialized.get()) {
            val localValue = preferencesStorage.getString(featureName.key)
            return@withContext if (localValue != null) {
                localValue == ENABLED_TOGGLE_VALUE
            } else {
                Log.w(TAG, "User is not initialized, returning false for ${featureName.key}")
                false
            }
        }
        if (forceUpdate) amplitudeExperimentWrapper.refresh()
        try {
            val variant = amplitudeExperimentWrapper.variant(featureName.key)
            // Only non-empty variants overwrite the cache. An empty variant returns false now but
            // keeps the last stored value for the fallback paths.
            if (!variant.isNullOrEmpty())
                variant.value?.let { preferencesStorage.putString(featureName.key, it) }
            isEnabled(variant)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting variant for ${featureName.key}", e)
            // Any exception from the lookup falls back to the cached value. A missing entry is not
            // equal to "on", so the result is false.
            preferencesStorage.getString(featureName.key) == ENABLED_TOGGLE_VALUE
        }
    }

    private fun isEnabled(variant: Variant): Boolean = when {
        variant.isNullOrEmpty() -> false
        else -> variant.value == ENABLED_TOGGLE_VALUE
    }

    private companion object {
        const val ENABLED_TOGGLE_VALUE = "on"
    }
}
