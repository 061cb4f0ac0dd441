/*
 * Declares conversion of a settings JSON object into AppSettings.
 */
package com.obmelor.app.domain.mappers

import com.obmelor.app.domain.models.AppSettings
import org.json.JSONObject

interface AppSettingsMapper {

    fun toDomain(json: JSONObject): AppSettings
}
