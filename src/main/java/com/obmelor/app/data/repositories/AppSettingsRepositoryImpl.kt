/*
 * Streams settings from the widget plugin's SettingsStateProvider and maps each state to the
 * domain model through the injected mapper. Failures fall back to context-built defaults, and onIo
 * ends the chain.
 */
package com.obmelor.app.data.repositories

import android.content.Context
import com.obmelor.app.domain.mappers.AppSettingsMapper
import com.obmelor.app.domain.models.AppSettings
import com.obmelor.app.utils.catchWithLog
import com.obmelor.app.utils.onIo
import com.obmelor.capacitor.widget.plugin.SettingsStateProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

class AppSettingsRepositoryImpl(
  private val context: Context,
  private val mapper: AppSettingsMapper,
) : AppSettingsRepository {

  override fun observeSettings(): Flow<AppSettings> =
    SettingsStateProvider.observeSettingsState()
      .filterNotNull()
      .map(mapper::toDomain)
      // On failure, fall back to settings built from the context
      .catchWithLog {
        emit(AppSettings.create(context))
      }
      .onIo()
}
