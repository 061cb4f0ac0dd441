/*
 * Declares app settings as a flow that callers collect for updates.
 */
package com.obmelor.app.domain.interactors

import com.obmelor.app.domain.models.AppSettings
import kotlinx.coroutines.flow.Flow

interface AppSettingsInteractor {
    fun observeAppSettings(): Flow<AppSettings>
}
