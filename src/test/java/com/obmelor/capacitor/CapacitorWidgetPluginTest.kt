/*
 * Drives the WidgetPlugin Capacitor plugin inside a MainActivity launched under Robolectric, and
 * checks the text each call answers. Before each test the @Before method gets a fresh activity
 * from launchApp. The tests then pass method names and JSON options through the call helper and
 * match fragments of the returned string. One test reads the settings back through the app's
 * settings repository, and another posts notifications to the NotificationManager to see which
 * ones survive.
 */
package com.obmelor.capacitor

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.obmelor.app.MainActivity
import com.obmelor.app.R
import com.obmelor.app.ShadowServiceWorkerController
import com.obmelor.app.callPlugin
import com.obmelor.app.data.repositories.AppSettingsRepositoryImpl
import com.obmelor.app.domain.mappers.AppSettingsMapperImpl
import com.obmelor.app.launchApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class CapacitorWidgetPluginTest {

    /**
     * Set by launch before every test; reading it earlier throws, because it is lateinit.
     */
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        activity = launchApp()
    }

    /**
     * The options default to an empty object, which is how the tests reach the missing-argument
     * rejections.
     */
    private fun call(method: String, options: JSONObject = JSONObject()) = callPlugin(activity, "WidgetPlugin", method, options)

    @Test
    fun appGroupValuesAreSetReadAndRemovedAndAMissingValueRejects() {
        assertTrue(call("setAppGroupValue", JSONObject().put("key", "k").put("value", "v")).contains("\"success\":true"))
        assertTrue(call("getAppGroupValue", JSONObject().put("key", "k")).contains("\"data\":{\"value\":\"v\"}"))
        call("removeAppGroupValue", JSONObject().put("key", "k"))
        // After removal, the key reads back as a JSON null value rather than as an error.
        assertTrue(call("getAppGroupValue", JSONObject().put("key", "k")).contains("\"data\":{\"value\":null}"))
        // A key sent without a value is rejected with a message instead of being stored.
        assertTrue(call("setAppGroupValue", JSONObject().put("key", "k")).contains("\"message\":\"Can't set value in app group.\""))
    }

    @Test
    fun settingsReachTheAppSettingsThatTheControllersReadAndMissingSettingsReject() {
        val settings = JSONObject().put("timeFormat", false).put("liveActivities", JSONObject().put("sleep", true))
        assertTrue(call("handleSettingsDidChange", JSONObject().put("settings", settings)).contains("\"success\":true"))

        // A new repository over the same activity reads the first emitted settings, so the check
        // shows the plugin wrote where the app reads; liveActivities.sleep = true appears as
        // isSleepNotificationTurnedOn.
        val appSettings = runBlocking { AppSettingsRepositoryImpl(activity, AppSettingsMapperImpl(activity)).observeSettings().first() }
        assertTrue(appSettings.isSleepNotificationTurnedOn)
        assertTrue(call("handleSettingsDidChange").contains("\"message\":\"Can't read settings argument\""))
    }

    @Test
    fun cancelNonLiveNotificationsSkipsTheLiveChannelsUnlessOthersAreNamed() {
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fun post(channel: String, tag: String?, id: Int) =
            manager.notify(tag, id, NotificationCompat.Builder(activity, channel).setSmallIcon(R.drawable.notification_icon).build())
        // Tags and ids differ so that tagged and untagged notifications are both counted.
        post("sleep_timer", null, 1)
        post("nursing_timer", null, 2)
        post("last_feed_v2", "child", 3)
        post("reminders", "child", 4)

        call("cancelNonLiveNotifications")
        // With no skipChannels, ids 1 to 3 on sleep_timer, nursing_timer and last_feed_v2 stay,
        // and only id 4 on reminders is cancelled.
        assertEquals(listOf(1, 2, 3), manager.activeNotifications.map { it.id }.sorted())

        // Naming nursing_timer replaces the default skip set, so ids 1 and 3 now go and only 2
        // stays; the blank entry keeps nothing.
        call("cancelNonLiveNotifications", JSONObject().put("skipChannels", JSONArray().put("nursing_timer").put(" ")))
        assertEquals(listOf(2), manager.activeNotifications.map { it.id })
    }

    @Test
    fun timelineAndConfigurationMethodsAnswerAsWritten() {
        // These calls answer fixed payloads, which is the behaviour pinned here.
        assertTrue(call("reloadTimelines").contains("\"data\":{\"message\":\"not implemented\"}"))
        assertTrue(call("scheduleTimelinesReloadInBackground").contains("\"data\":{\"message\":\"not implemented\"}"))
        assertTrue(call("getCurrentConfigurations").contains("\"data\":{\"widgets\":[]}"))
        assertTrue(call("deeplinkListenersReady").contains("\"success\":true"))
    }
}
