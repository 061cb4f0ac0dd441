/*
 * Tests SleepTimerForegroundService's notifications as sleep documents change. The cases are one
 * child's running, paused and ended timer; a second child's stacked notification, which takes the
 * anchor id 1524 when the first child's timer ends; and the service stopping itself once no child
 * is left. The first test starts the service through a paid session, and the others call start
 * directly and run the service by hand.
 */
package com.obmelor.app.presentation

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.obmelor.app.ShadowServiceWorkerController
import com.obmelor.app.addChild
import com.obmelor.app.launchApp
import com.obmelor.app.presentation.services.SleepTimerForegroundService
import com.obmelor.app.signIn
import com.obmelor.app.waitUntil
import com.obmelor.capacitor.widget.plugin.SettingsStateProvider
import com.revenuecat.purchases.Purchases
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class SleepTimerTest {

    private val db = FirebaseFirestore.getInstance()
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Replaces the whole sleep document. Start times here are in milliseconds, and the default is
     * one minute ago.
     */
    private fun sleep(cid: String, active: Boolean, paused: Boolean = false, start: Long = System.currentTimeMillis() - 60_000) =
        db.document("sleep/$cid").set(mapOf("timer" to mapOf("active" to active, "paused" to paused, "timerStartTime" to start)))

    /** Android's part: it runs the service that the app asked to start. */
    private fun runStartedService() =
        Robolectric.buildService(SleepTimerForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()

    @After
    fun signOut() = FirebaseAuth.getInstance().switchUser(null)

    @Test
    fun activeTimerPostsSleepingSinceWithStopActionPausedOffersResumeEndedStopsTheService() {
        val start = System.currentTimeMillis() - 60_000
        addChild("sleeper", "mia", "Mia")
        sleep("mia", active = true, start = start)
        Purchases.setActiveEntitlements("sleeper", setOf("premium"))
        val settings = JSONObject().put("timeFormat", false).put("liveActivities", JSONObject().put("sleep", true))
        signIn(launchApp(), "sleeper", settings, "android_live_updates_sleeptimer_v2")
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        val service = runStartedService()

        val shown = shadowOf(service).lastForegroundNotification
        // Date(start) takes the milliseconds as they are; timeFormat false gives 24-hour HH:mm.
        assertEquals("Sleeping since ${SimpleDateFormat("HH:mm").format(Date(start))}", shown.extras.getString("android.title"))
        assertEquals("Mia", shown.extras.getString("android.text"))
        assertEquals("Stop sleep", shown.actions.single().title)

        sleep("mia", active = true, paused = true, start = start)
        // Pausing changes the single action on notification 1524 to Resume sleep.
        waitUntil { notifications.getNotification(1524)?.actions?.single()?.title == "Resume sleep" }

        sleep("mia", active = false)
        // Ending the timer lets the service stop itself; each poll advances the main looper by 600
        // ms so any delayed work can run.
        waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            shadowOf(service).isStoppedBySelf
        }
    }

    @Test
    fun secondChildStacksUnderItsOwnIdAndTakesTheAnchorWhenTheFirstEnds() {
        // The settings are emitted directly, since no web app runs in this test.
        SettingsStateProvider.emitState(JSONObject())
        db.document("users/twins").set(mapOf("firstname" to "Ada"))
        addChild("twins", "ann", "Ann")
        addChild("twins", "ben", "Ben")
        val annStart = System.currentTimeMillis() - 60_000
        sleep("ann", active = true, start = annStart)
        sleep("ben", active = false)
        // Started with the current time rather than the document's start, so the when check can
        // tell the service's own render apart from the start request's notification.
        SleepTimerForegroundService.start(app, "twins", "ann", "Ann", System.currentTimeMillis(), isPaused = false, is24TimeFormat = true)
        runStartedService()
        // Ann's own render, not the notification posted from the start request, holds the anchor.
        waitUntil { notifications.getNotification(1524)?.takeIf { it.`when` == annStart }?.extras?.getString("android.text") == "Ann" }

        sleep("ben", active = true)
        // A stacked notification's id is the child id's hashCode plus 1525: "ben" hashes to 98*961
        // + 101*31 + 110 = 97419, which gives 98944.
        val benStacked = "ben".hashCode() + 1525
        waitUntil { notifications.getNotification(benStacked)?.extras?.getString("android.text") == "Ben" }

        sleep("ann", active = false)
        // When the first child's timer ends, the second child moves onto the anchor id and its
        // stacked notification is removed.
        waitUntil { notifications.getNotification(1524)?.extras?.getString("android.text") == "Ben" }
        assertNull(notifications.getNotification(benStacked))
    }

    @Test
    fun aSecondStartDropsStackedNotificationsAndAChildLeavingOrNoChildLetsTheServiceStop() {
        SettingsStateProvider.emitState(JSONObject())
        db.document("users/trio").set(mapOf("firstname" to "Ada"))
        addChild("trio", "cat", "Cat")
        addChild("trio", "dan", "Dan")
        val catStart = System.currentTimeMillis() - 60_000
        sleep("cat", active = true, start = catStart)
        sleep("dan", active = false)
        SleepTimerForegroundService.start(app, "trio", "cat", "Cat", System.currentTimeMillis(), isPaused = false, is24TimeFormat = true)
        val service = runStartedService()
        // A when equal to the document's start shows that the service has rendered from Firestore.
        waitUntil { notifications.getNotification(1524)?.`when` == catStart }
        sleep("dan", active = true)
        val danStacked = "dan".hashCode() + 1525
        waitUntil { notifications.getNotification(danStacked) != null }

        // Cat ends just as a second start comes: Dan takes the anchor and shows once.
        sleep("cat", active = false)
        SleepTimerForegroundService.start(app, "trio", "cat", "Cat", System.currentTimeMillis(), isPaused = false, is24TimeFormat = true)
        // The second start reaches the same service instance with start id 2.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        waitUntil { notifications.getNotification(1524)?.extras?.getString("android.text") == "Dan" }
        assertNull(notifications.getNotification(danStacked))

        // Dan leaves the user's children: no child is left, so the service stops.
        db.document("users_childs/trio_dan").set(mapOf("uid" to "someone-else", "cid" to "dan"))
        waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            shadowOf(service).isStoppedBySelf
        }

        // A user with no linked children: starting for an unlinked child id is expected to make
        // the service stop itself.
        db.document("users/childless").set(mapOf("firstname" to "Ada"))
        SleepTimerForegroundService.start(app, "childless", "ghost", "Ghost", System.currentTimeMillis(), isPaused = false, is24TimeFormat = true)
        val childless = runStartedService()
        waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            shadowOf(childless).isStoppedBySelf
        }
    }
}
