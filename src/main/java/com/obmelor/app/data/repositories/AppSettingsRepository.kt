/*
 * Declares a contract for exposing app settings as a Flow.
 */
package com.obmelor.app.data.repositories

import com.obmelor.app.domain.models.AppSettings
import kotlinx.coroutines.flow.Flow

interface AppSettingsRepository {
  fun observeSettings(): Flow<AppSettings>
}
