/*
 * Exercises InstagramStoryShare, PerformancePlugin and CordovaWidgetPlugin through callCordova on
 * a launched MainActivity, matching fragments of each answer string. The Instagram test registers
 * a story activity in the shadow PackageManager, which moves the plugin from its no-intent failure
 * to success. It then inspects the started intent and the files written. The widget test reads the
 * shared SettingsStateProvider state to confirm the settings arrived, and posts notifications to
 * see which ones the plugin cancels.
 */
package com.obmelor.cordova

import android.app.NotificationManager
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.obmelor.app.MainActivity
import com.obmelor.app.R
import com.obmelor.app.ShadowServiceWorkerController
import com.obmelor.app.callCordova
import com.obmelor.app.launchApp
import com.obmelor.capacitor.widget.plugin.SettingsStateProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class CordovaPluginsTest {

    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        activity = launchApp()
    }

    @Test
    fun instagramStoryGetsBothImagesThroughTheFileProviderWhenAnAppTakesIt() {
        // The same data URI is passed twice, because the plugin expects two images; a single one
        // fails in the last check.
        val png = "data:image/png;base64,iVBORw0KGgo="
        val images = JSONArray().put(png).put(png)
        // No installed activity answers the story intent yet, so the call fails with no_intent.
        assertTrue(callCordova(activity, "InstagramStoryShare", "shareViaInstagram", images).contains(",false,9,[\"no_intent\"],"))

        val storyActivity = ComponentName("com.instagram.android", "StoryActivity")
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(storyActivity)
            addIntentFilterForActivity(storyActivity, IntentFilter("com.instagram.share.ADD_TO_STORY").apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataType("image/*")
            })
        }
        assertTrue(callCordova(activity, "InstagramStoryShare", "shareViaInstagram", images).contains(",true,1,[\"shared\"],"))
        // The plugin starts the activity for a result, and both the data URI and the
        // interactive_asset_uri extra point at the app's sharing FileProvider authority.
        val shared = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("com.obmelor.app.sharing.provider", shared.data?.authority)
        assertEquals("com.obmelor.app.sharing.provider", shared.getParcelableExtra<Uri>("interactive_asset_uri")?.authority)
        // Counts every .png in the directory, so files left by earlier calls in this test are
        // included.
        assertEquals(4, activity.getExternalFilesDir(null)!!.listFiles()!!.count { it.name.endsWith(".png") })

        // One image alone gives a different failure from the missing-app case.
        assertTrue(callCordova(activity, "InstagramStoryShare", "shareViaInstagram", JSONArray().put(png)).contains(",false,8,"))
    }

    @Test
    fun performancePluginAnswersTimeSinceStartAndTimezone() {
        // The elapsed value must reach at least this sleep, because the app started before it.
        Thread.sleep(300)
        val elapsed = Regex("\\[(-?\\d+)]").find(callCordova(activity, "PerformancePlugin", "getTimeSinceAppStart"))!!.groupValues[1]
        assertTrue("answered $elapsed ms", elapsed.toInt() >= 300)
        // The answer string escapes '/' as '\/', so a zone such as "Europe/Paris" is matched as
        // "Europe\/Paris".
        val zone = TimeZone.getDefault().id.replace("/", "\\/")
        assertTrue(callCordova(activity, "PerformancePlugin", "getDeviceTimezone").contains("[\"$zone\"]"))
    }

    @Test
    fun cordovaWidgetSettingsReachTheAppsProviderAndLiveNotificationsOutsideSleepAreCancelled() {
        val settings = JSONObject().put("timeFormat", true)
        assertTrue(callCordova(activity, "CordovaWidgetPlugin", "handleSettingsDidChange", JSONArray().put(settings)).contains(",true,1,"))
        // The provider's current value must equal the sent object, compared through its JSON text.
        assertEquals(settings.toString(), SettingsStateProvider.observeSettingsState().value.toString())
        // A call with no argument array is rejected with this message.
        assertTrue(callCordova(activity, "CordovaWidgetPlugin", "handleSettingsDidChange").contains("[\"Can't read arg[0]!\"]"))

        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(1, NotificationCompat.Builder(activity, "sleep_timer").setSmallIcon(R.drawable.notification_icon).build())
        manager.notify(2, NotificationCompat.Builder(activity, "nursing_timer").setSmallIcon(R.drawable.notification_icon).build())
        // Unlike the Capacitor call with no skip list, this call also cancels nursing_timer and
        // keeps only sleep_timer.
        assertTrue(callCordova(activity, "CordovaWidgetPlugin", "cancelNonLiveNotifications").contains("Non Live Notifications cancelled"))
        assertEquals(listOf(1), manager.activeNotifications.map { it.id })
    }
}
