/*
 * Builds AppSettings from a settings JSON object. It reads the time-format flag at the top level
 * and four notification flags from a nested liveActivities object. The Context is held only to ask
 * the system for its 24-hour setting when the JSON has no time-format key. Absent keys give
 * defaults rather than errors, but org.json throws when a present key holds the wrong JSON type.
 */
package com.obmelor.app.domain.mappers

import android.content.Context
import android.text.format.DateFormat
import com.obmelor.app.domain.models.AppSettings
import org.json.JSONObject

class AppSettingsMapperImpl(
    private val context: Context
) : AppSettingsMapper {

    override fun toDomain(json: JSONObject): AppSettings {
        // Looked up once so that every flag below reuses it; when it is null, all four
        // notification flags fall back to false.
        val liveActivitiesJson = getLiveActivitiesJson(json)
        return AppSettings(
            is24TimeFormat = getTimeFormat(json),
            isLastFeedNotificationTurnedOn = liveActivitiesJson?.let { getLastFeedNotificationTurnedOn(it) } ?: false,
            isNursingNotificationTurnedOn = liveActivitiesJson?.let { getNursingNotificationTurnedOn(it) } ?: false,
            isSleepNotificationTurnedOn = liveActivitiesJson?.let { getSleepNotificationTurnedOn(it) } ?: false,
            isSweetSpotNotificationTurnedOn = liveActivitiesJson?.let { getSweetSpotNotificationTurnedOn(it) } ?: false,
        )
    }

    private fun getTimeFormat(json: JSONObject): Boolean {
        val systemUses24Hour = DateFormat.is24HourFormat(context)

        // With the key absent, the device clock setting decides, so a device set to 24-hour gives
        // true.
        if (!json.has(TIME_FORMAT_KEY)) return systemUses24Hour

        // The stored value is inverted: a stored true gives false and a stored false gives true.
        return !json.getBoolean(TIME_FORMAT_KEY)
    }

    private fun getLiveActivitiesJson(json: JSONObject): JSONObject? {
        if (!json.has(LIVE_ACTIVITIES_KEY)) return null
        return json.getJSONObject(LIVE_ACTIVITIES_KEY)
    }

    /**
     * A missing key means off; a value that is neither a boolean nor a boolean string makes
     * getBoolean throw JSONException.
     */
    private fun getLastFeedNotificationTurnedOn(json: JSONObject): Boolean {
        if (!json.has(LAST_FEED_KEY)) return false
        return json.getBoolean(LAST_FEED_KEY)
    }

    private fun getNursingNotificationTurnedOn(json: JSONObject): Boolean {
        if (!json.has(NURSING_KEY)) return false
        return json.getBoolean(NURSING_KEY)
    }

    private fun getSleepNotificationTurnedOn(json: JSONObject): Boolean {
        if (!json.has(SLEEP_KEY)) return false
        return json.getBoolean(SLEEP_KEY)
    }

    private fun getSweetSpotNotificationTurnedOn(json: JSONObject): Boolean {
        if(!json.has(SWEET_SPOT_KEY)) return false
        return json.getBoolean(SWEET_SPOT_KEY)
    }

    private companion object {
        const val TIME_FORMAT_KEY = "timeFormat"
        const val LIVE_ACTIVITIES_KEY = "liveActivities"
        const val LAST_FEED_KEY = "last_feed"
        const val NURSING_KEY = "nursing"
        const val SLEEP_KEY = "sleep"
        const val SWEET_SPOT_KEY = "sweetSpot"
    }
}
