/*
 * Checks how AppSettingsMapperImpl turns the web app's settings JSON into AppSettings, and what it
 * returns when those keys are missing.
 */
package com.obmelor.app.domain

import android.provider.Settings
import com.obmelor.app.domain.mappers.AppSettingsMapperImpl
import com.obmelor.app.domain.models.AppSettings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppSettingsMapperTest {

    private val context = RuntimeEnvironment.getApplication()
    private val mapper = AppSettingsMapperImpl(context)

    @Test
    fun liveActivitiesAndTimeFormatMapToTheSettingsAndWithoutThemTheDeviceClockDecidesAndAllIsOff() {
        val json = JSONObject("""{"timeFormat":true,"liveActivities":{"sleep":true,"nursing":false,"last_feed":true,"sweetSpot":true}}""")
        assertEquals(AppSettings(false, true, false, true, true), mapper.toDomain(json))
        // timeFormat maps inverted: false gives is24TimeFormat true.
        assertEquals(true, mapper.toDomain(JSONObject().put("timeFormat", false)).is24TimeFormat)

        for (clock in listOf("24", "12")) {
            // Writes the device's 12/24 setting. With an empty object the mapper must equal
            // AppSettings.create for either value, so missing keys follow the device.
            Settings.System.putString(context.contentResolver, Settings.System.TIME_12_24, clock)
            assertEquals(AppSettings.create(context), mapper.toDomain(JSONObject()))
        }
    }
}
