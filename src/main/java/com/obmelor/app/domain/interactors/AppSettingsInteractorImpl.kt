/*
 * Serves app settings by delegating to the settings repository and returning its flow unchanged,
 * with no logic of its own.
 */
package com.obmelor.app.domain.interactors

import com.obmelor.app.data.repositories.AppSettingsRepository
import com.obmelor.app.domain.models.AppSettings
import kotlinx.coroutines.flow.Flow

class AppSettingsInteractorImpl(
    private val appSettingsRepository: AppSettingsRepository,
) : AppSettingsInteractor {
    override fun observeAppSettings(): Flow<AppSettings> {
        return appSettingsRepository.observeSettings()
    }
}
