/*
 * Keeps the latest settings JSON in one process-wide StateFlow, null until emitState first runs;
 * observers see only the newest value, not a history.
 */
package com.obmelor.capacitor.widget.plugin

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

object SettingsStateProvider {
    private val _settingsState = MutableStateFlow<JSONObject?>(null)
    fun observeSettingsState(): StateFlow<JSONObject?> = _settingsState.asStateFlow()
    fun emitState(state: JSONObject) {
        _settingsState.value = state
    }
}
