/*
 * Tests the session that DataSyncService runs for the signed-in user, driven through the real app
 * after Firestore documents, flags and entitlements are set up. The first test steps through an
 * unpaid user, a paid user, trips to the background, a user switch and a sign-out, reading the
 * application's started and stopped service queues. The second test builds
 * SubscriptionInteractorImpl by hand and checks its first state for three cases: a trial in
 * progress, an expired trial, and an entitlement.
 */
package com.obmelor.app.presentation

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.obmelor.app.ShadowServiceWorkerController
import com.obmelor.app.addChild
import com.obmelor.app.data.datasources.firestore.FirestoreDatasourceImpl
import com.obmelor.app.data.datasources.firestore.FirestoreWrapper
import com.obmelor.app.data.repositories.PurchasesRepositoryImpl
import com.obmelor.app.data.repositories.UserChildrenRepositoryImpl
import com.obmelor.app.data.repositories.UserRepositoryImpl
import com.obmelor.app.domain.interactors.SubscriptionInteractorImpl
import com.obmelor.app.domain.interactors.UserInteractorImpl
import com.obmelor.app.domain.mappers.UserMapperImpl
import com.obmelor.app.domain.models.SubscriptionState
import com.obmelor.app.presentation.services.SleepTimerForegroundService
import com.obmelor.app.startApp
import com.obmelor.app.signIn
import com.obmelor.app.waitUntil
import com.revenuecat.purchases.Purchases
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class DataSyncServiceTest {

    /**
     * Signs out after each test, so the next test's sign-in starts with no session.
     */
    @After
    fun signOut() = FirebaseAuth.getInstance().switchUser(null)

    @Test
    fun paidSessionActivatesEnabledControllersUnpaidStartsNothingAndSignOutDisposesThem() {
        val db = FirebaseFirestore.getInstance()
        // Both users get a child with an active sleep timer, so the entitlement is the only
        // difference between their runs.
        for (uid in listOf("unpaid", "paid")) {
            addChild(uid, "child-$uid", "Mia")
            db.document("sleep/child-$uid").set(mapOf("timer" to mapOf("active" to true, "timerStartTime" to System.currentTimeMillis())))
        }
        val sleepOn = JSONObject().put("liveActivities", JSONObject().put("sleep", true))
        val controller = startApp()
        val activity = controller.get()
        // Sleep is enabled and its flag is on, but there is no entitlement, so no service should
        // start.
        signIn(activity, "unpaid", sleepOn, "android_live_updates_sleeptimer_v2")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitUntil { ShadowLog.getLogsForTag("DataSyncService").any { it.msg == "Subscription is not active" } }
        // peek leaves the queue as it is; null means no service was asked to start.
        assertNull(app.peekNextStartedService())
        FirebaseAuth.getInstance().switchUser(null)
        waitUntil { app.nextStoppedService?.component?.className == SleepTimerForegroundService::class.java.name }

        // The entitlement is set before sign-in, so the paid session's subscription check sees it.
        Purchases.setActiveEntitlements("paid", setOf("premium"))
        signIn(activity, "paid", sleepOn, "android_live_updates_sleeptimer_v2")
        waitUntil { app.peekNextStartedService() != null }
        val started = app.nextStartedService
        assertEquals(SleepTimerForegroundService::class.java.name, started.component?.className)
        // The service is started for the paid user's child, whose id arrives as the EXTRA_CHILD_ID
        // string extra.
        assertEquals("child-paid", started.getStringExtra("EXTRA_CHILD_ID"))

        // Back from the background the app keeps its one session: nothing starts again.
        repeat(2) {
            controller.pause().stop()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            controller.start().resume()
        }
        // With no event to wait for, the test runs 100 idle passes 10 ms apart before checking
        // that nothing started.
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertNull(app.peekNextStartedService())

        // Another user signing in without a sign-out ends the paid user's session.
        FirebaseAuth.getInstance().switchUser("unpaid")
        // nextStoppedService consumes an entry on each call, so this waits for a new stop after
        // the earlier one.
        waitUntil { app.nextStoppedService?.component?.className == SleepTimerForegroundService::class.java.name }

        FirebaseAuth.getInstance().switchUser(null)
        waitUntil { app.nextStoppedService?.component?.className == SleepTimerForegroundService::class.java.name }
    }

    @Test
    fun subscriptionIsActiveWithinTheFreeTrialWindowOrWithAnEntitlement() {
        val db = FirebaseFirestore.getInstance()
        val firestore = FirestoreDatasourceImpl(FirestoreWrapper(db))
        val app = RuntimeEnvironment.getApplication()
        // Builds a fresh interactor chain on each call and blocks until the first subscription
        // state for that uid arrives.
        fun state(uid: String) = runBlocking {
            val users = UserInteractorImpl(UserRepositoryImpl(firestore, UserChildrenRepositoryImpl(firestore), UserMapperImpl()))
            SubscriptionInteractorImpl(users, PurchasesRepositoryImpl(app, uid)).observeSubscription(uid).first()
        }
        // Trial bounds are written in seconds, so the millisecond clock is divided by 1000.
        val now = System.currentTimeMillis() / 1000
        fun trial(from: Long, to: Long) = mapOf("subscription" to mapOf("free_trial_time" to from, "free_trial_expiration" to to))
        // The trial started 60 s ago and ends 3600 s from now, so now lies inside it and the state
        // is Active.
        db.document("users/in-trial").set(trial(now - 60, now + 3600))
        // The trial ended 60 s ago and there is no entitlement, so the state is NotActive.
        db.document("users/trial-over").set(trial(now - 7200, now - 60))
        db.document("users/payer").set(mapOf("firstname" to "Ada"))
        // This user has no trial fields, so the entitlement alone has to make the state Active.
        Purchases.setActiveEntitlements("payer", setOf("premium"))

        assertEquals(SubscriptionState.Active, state("in-trial"))
        assertEquals(SubscriptionState.NotActive, state("trial-over"))
        assertEquals(SubscriptionState.Active, state("payer"))
    }
}
