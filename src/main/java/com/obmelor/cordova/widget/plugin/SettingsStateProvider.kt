/*
 * Keeps the latest emitted settings object in a StateFlow that starts as null;
 * observeSettingsState exposes it read-only, so only emitState changes it.
 */
package com.obmelor.cordova.widget.plugin

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

object SettingsStateProvider
{
    private val _settingsState = MutableStateFlow<JSONObject?>(null)

    fun observeSettingsState(): StateFlow<JSONObject?> = _settingsState.asStateFlow()

    fun emitState(settings: JSONObject) {
        _settingsState.value = settings
    }
}
