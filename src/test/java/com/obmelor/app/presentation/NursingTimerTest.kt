/*
 * Tests the nursing timer both end to end and in parts. A paid session starts
 * NursingTimerForegroundService only for a recent timer; the service stops itself once its child
 * moves to another user; and NursingTimerControllerImpl's enabled state and notification channel
 * follow its feature flag. The controller helper wires the same interactor chain by hand, and the
 * flags for the given user must be fetched before the controller is built.
 */
package com.obmelor.app.presentation

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.amplitude.experiment.Experiment
import com.amplitude.experiment.ExperimentUser
import android.app.Application
import com.amplitude.experiment.ExperimentConfig
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.obmelor.app.ShadowServiceWorkerController
import com.obmelor.app.data.datasources.amplitude.AmplitudeExperimentWrapper
import com.obmelor.app.data.datasources.firestore.FirestoreDatasourceImpl
import com.obmelor.app.data.datasources.firestore.FirestoreWrapper
import com.obmelor.app.data.datasources.preferences.PreferencesStorageImpl
import com.obmelor.app.data.repositories.AppSettingsRepositoryImpl
import com.obmelor.app.data.repositories.ChildrenRepositoryImpl
import com.obmelor.app.data.repositories.FeatureToggleRepositoryImpl
import com.obmelor.app.data.repositories.NursingTimerRepositoryImpl
import com.obmelor.app.data.repositories.UserChildrenRepositoryImpl
import com.obmelor.app.data.repositories.UserRepositoryImpl
import com.obmelor.app.domain.interactors.AppSettingsInteractorImpl
import com.obmelor.app.domain.interactors.ChildrenInteractorImpl
import com.obmelor.app.domain.interactors.FeatureToggleInteractorImpl
import com.obmelor.app.domain.interactors.NursingTimerInteractorImpl
import com.obmelor.app.domain.interactors.UserInteractorImpl
import com.obmelor.app.domain.mappers.AppSettingsMapperImpl
import com.obmelor.app.domain.mappers.ChildMapperImpl
import com.obmelor.app.domain.mappers.NursingTimerMapperImpl
import com.obmelor.app.domain.mappers.UserMapperImpl
import com.obmelor.app.addChild
import com.obmelor.app.domain.models.NursingTimer
import com.obmelor.app.launchApp
import com.obmelor.app.presentation.services.NursingTimerForegroundService
import com.obmelor.app.presentation.services.controllers.NursingTimerControllerImpl
import com.obmelor.app.presentation.ui.AppChannels
import com.obmelor.app.signIn
import com.obmelor.app.utils.AndroidPermissionChecker
import com.obmelor.app.waitUntil
import com.obmelor.capacitor.widget.plugin.SettingsStateProvider
import com.revenuecat.purchases.Purchases
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
class NursingTimerTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Replaces the feed document with an active left-side timer whose timer and feed start share
     * the same second.
     */
    private fun nursing(cid: String, feedStartSeconds: Long) = FirebaseFirestore.getInstance().document("feed/$cid").set(
        mapOf("timer" to mapOf("active" to true, "timerStartTime" to feedStartSeconds, "feedStartTime" to feedStartSeconds, "activeSide" to "left")),
    )

    @After
    fun signOut() = FirebaseAuth.getInstance().switchUser(null)

    @Test
    fun timerTwoHoursOldStartsNothingAndAnActiveOnePostsNursingSinceWithTheSide() {
        val now = System.currentTimeMillis() / 1000
        addChild("nurse", "leo", "Leo")
        // A timer two hours old is expected to start no service.
        nursing("leo", now - 2 * 60 * 60)
        Purchases.setActiveEntitlements("nurse", setOf("premium"))
        val settings = JSONObject().put("timeFormat", false).put("liveActivities", JSONObject().put("nursing", true))
        signIn(launchApp(), "nurse", settings, "android_live_updates_nursingtimer")
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The nursing channel appearing shows that the controller is running, so the check for no
        // started service is made after it.
        waitUntil { manager.getNotificationChannel("nursing_timer") != null }
        // A short real sleep lets the background flows settle, since waitUntil cannot wait for
        // something not to happen.
        Thread.sleep(300)
        assertNull(shadowOf(app).peekNextStartedService())

        // Moving the start to a minute ago is expected to start the service.
        nursing("leo", now - 60)
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        // Android's part: create the service and deliver its start command so it posts its
        // foreground notification.
        val service = Robolectric.buildService(NursingTimerForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification
        // timeFormat false gives 24-hour time; the title shows the feed start converted from
        // seconds.
        assertEquals("Nursing since ${SimpleDateFormat("HH:mm").format(Date((now - 60) * 1000))}", shown.extras.getString("android.title"))
        // activeSide left renders as Left side above the child's name.
        assertEquals("Left side\nLeo", shown.extras.getString("android.text"))
        assertEquals("Stop nursing", shown.actions.single().title)
    }

    @Test
    fun aChildLeavingTheUserWhileItsTimerRunsLetsTheServiceStop() {
        val now = System.currentTimeMillis() / 1000
        // The settings are emitted directly, since no web app runs in this test.
        SettingsStateProvider.emitState(JSONObject())
        FirebaseFirestore.getInstance().document("users/mover").set(mapOf("firstname" to "Ada"))
        addChild("mover", "ivy", "Ivy")
        nursing("ivy", now - 60)
        // Starts the service directly for the user and child with the left side, and nothing is
        // signed in.
        NursingTimerForegroundService.start(app, "mover", "ivy", "Ivy", System.currentTimeMillis(), false, true, NursingTimer.Side.LEFT, null)
        val service = Robolectric.buildService(NursingTimerForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The expected when is the Firestore start, (now - 60) * 1000, not the time passed to
        // start, so the service must be reading the timer document.
        waitUntil { shadowOf(manager).getNotification(1623)?.`when` == (now - 60) * 1000 }

        // Pointing the link document at another uid takes the child away from this user.
        FirebaseFirestore.getInstance().document("users_childs/mover_ivy").set(mapOf("uid" to "someone-else", "cid" to "ivy"))
        waitUntil {
            // Each poll advances the main looper by 600 ms, so any work the service posted with a
            // delay gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
            shadowOf(service).isStoppedBySelf
        }
    }

    /** NursingTimerControllerImpl as DataSyncService builds it, with the flags fetched for [uid]. */
    private fun controller(uid: String): NursingTimerControllerImpl {
        val firestore = FirestoreDatasourceImpl(FirestoreWrapper(FirebaseFirestore.getInstance()))
        // The client only holds flags that are fetched for a user, which happens in initialize
        // below.
        val client = Experiment.initializeWithAmplitudeAnalytics(app as Application, "key", ExperimentConfig.builder().build())
        val toggles = FeatureToggleInteractorImpl(FeatureToggleRepositoryImpl(AmplitudeExperimentWrapper(client), PreferencesStorageImpl(app)))
        // initialize is awaited here, so flags served before this call are in place when the
        // controller first observes them.
        runBlocking { toggles.initialize(ExperimentUser.builder().userId(uid).build()) }
        return NursingTimerControllerImpl(
            app, AndroidPermissionChecker(), toggles, AppSettingsInteractorImpl(AppSettingsRepositoryImpl(app, AppSettingsMapperImpl(app))),
            UserInteractorImpl(UserRepositoryImpl(firestore, UserChildrenRepositoryImpl(firestore), UserMapperImpl())),
            NursingTimerInteractorImpl(NursingTimerRepositoryImpl(firestore, NursingTimerMapperImpl())),
            NotificationChannelHandler(app), ChildrenInteractorImpl(ChildrenRepositoryImpl(firestore, ChildMapperImpl())),
        )
    }

    @Test
    fun withoutItsFlagTheControllerIsOffAndItsChannelRemovedWithTheFlagBoth() {
        // Nursing is enabled in the settings, so only the flag decides the controller's state.
        SettingsStateProvider.emitState(JSONObject().put("liveActivities", JSONObject().put("nursing", true)))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created first, so that removing it is something the test can observe.
        NotificationChannelHandler(app).configureNotifications(AppChannels.nursingTimer)

        // The first value from an unflagged controller is false, and observing it deletes the
        // nursing channel.
        assertFalse(runBlocking { controller("no-flags").observeEnabled().first() })
        assertNull(manager.getNotificationChannel("nursing_timer"))

        Experiment.serveFlag("flagged", "android_live_updates_nursingtimer", "on")
        // With the flag served on, the same call reports enabled and the channel exists again.
        assertTrue(runBlocking { controller("flagged").observeEnabled().first() })
        assertNotNull(manager.getNotificationChannel("nursing_timer"))
    }
}
