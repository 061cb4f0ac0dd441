/*
 * Runs the real app under Robolectric through launch, then sign-in of a user who has a user
 * document but no entitlement, then sign-out. DataSyncService's log shows where the session
 * stopped, and the application's stopped-service queue shows that the session ended.
 */
package com.obmelor.app

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.obmelor.app.presentation.services.SleepTimerForegroundService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class StartTest {

    @Test
    fun signedInUserStartsSessionThatStopsAtSubscriptionCheckUntilSignOut() {
        launchApp()
        FirebaseFirestore.getInstance().document("users/start-user").set(mapOf("firstname" to "Ada"))
        FirebaseAuth.getInstance().switchUser("start-user")

        // No entitlement is set for this user, so the session is expected to log that the
        // subscription is not active.
        waitUntil { ShadowLog.getLogsForTag("DataSyncService").any { it.msg == "Subscription is not active" } }
        // Echoes three tags' logs to the test output; nothing is asserted on them.
        ShadowLog.getLogs().filter { it.tag in listOf("ConfigParser", "DataSyncService", "FeatureToggleRepository") }
            .forEach { println("${it.tag}: ${it.msg}") }

        FirebaseAuth.getInstance().switchUser(null)
        // Ending the session disposes the controllers; the first stops the sleep timer service.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // nextStoppedService takes an entry off the queue, so polling continues until the sleep
        // timer service's stop shows up.
        waitUntil { app.nextStoppedService?.component?.className == SleepTimerForegroundService::class.java.name }
        println("Signed out: the session's controllers were disposed (SleepTimerForegroundService stopped)")
    }
}
