/*
 * Tests the last-fed notification that a paid session posts for each child as that child's feed
 * document changes. The tests cover the bottle and nursing texts, two children changing
 * independently, and what removes the notification: a day-old feed, a running timer, or a denied
 * notification permission.
 */
package com.obmelor.app.presentation

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.obmelor.app.ShadowServiceWorkerController
import com.obmelor.app.addChild
import com.obmelor.app.launchApp
import com.obmelor.app.signIn
import com.obmelor.app.waitUntil
import com.revenuecat.purchases.Purchases
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class LastFedTest {

    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * Seconds, the unit these feed documents use for start times.
     */
    private val now = System.currentTimeMillis() / 1000

    /**
     * Replaces the whole feed document, and timer defaults to null, so a write without a timer
     * clears a running one.
     */
    private fun feed(cid: String, prefs: Map<String, Any>, timer: Map<String, Any>? = null) =
        FirebaseFirestore.getInstance().document("feed/$cid").set(mapOf("prefs" to prefs, "timer" to timer))

    private fun bottle(startSeconds: Long) = mapOf("lastBottle" to mapOf("bottleAmount" to 120.5, "bottleUnits" to "ml", "mode" to "bottle", "start" to startSeconds))

    /**
     * Looked up by the child id as tag with id 1526, so each child has its own notification.
     */
    private fun shown(cid: String): Notification? = notifications.getNotification(cid, 1526)

    /**
     * Links the child, grants the entitlement, and signs in with timeFormat false and only the
     * last_feed live activity enabled.
     */
    private fun signInFeeder(uid: String, cid: String) {
        addChild(uid, cid, "Zoe")
        Purchases.setActiveEntitlements(uid, setOf("premium"))
        val settings = JSONObject().put("timeFormat", false).put("liveActivities", JSONObject().put("last_feed", true))
        signIn(launchApp(), uid, settings, "android_live_updates_lastfedtimer")
    }

    @After
    fun signOut() = FirebaseAuth.getInstance().switchUser(null)

    @Test
    fun bottleFeedPostsLastFedWithAmountAndUnitsAndNursingItsDurationsWithTheLastSide() {
        feed("zoe", bottle(now - 3600))
        signInFeeder("feeder", "zoe")
        waitUntil { shown("zoe") != null }
        // timeFormat false gives 24-hour time, so the title shows HH:mm for one hour ago.
        val time = SimpleDateFormat("HH:mm").format(Date((now - 3600) * 1000))
        assertEquals("Last fed $time", shown("zoe")!!.extras.getString("android.title"))
        // The amount and the units are joined without a space: 120.5 and ml give 120.5ml.
        assertEquals("Zoe\nBottle 120.5ml", shown("zoe")!!.extras.getString("android.text"))
        assertEquals("Start feeding", shown("zoe")!!.actions.single().title)

        val nursing = mapOf("leftDuration" to 120, "rightDuration" to 45, "mode" to "breast", "start" to now - 600)
        feed("zoe", bottle(now - 3600) + mapOf("lastNursing" to nursing, "lastSide" to mapOf("lastSide" to "left")))
        // With both entries present the text shows the nursing one. 120 s renders as 2 min and 45
        // s as 45 sec, and the side named by lastSide is marked (last).
        waitUntil { shown("zoe")?.extras?.getString("android.text") == "Zoe\nLeft (last) 2 min, Right 45 sec" }
    }

    @Test
    fun withTwoChildrenOnlyTheOneWhoseContentEndsLosesItsNotification() {
        feed("amy", bottle(now - 60))
        feed("bo", bottle(now - 120))
        // The second child is linked before sign-in, so the session starts with two children.
        addChild("pair", "bo", "Bo")
        signInFeeder("pair", "amy")
        waitUntil { shown("amy") != null && shown("bo") != null }

        // A running timer on the first child must remove only that child's notification.
        feed("amy", bottle(now - 60), timer = mapOf("active" to true, "timerStartTime" to now - 30, "feedStartTime" to now - 30))
        waitUntil { shown("amy") == null }
        assertEquals("Bo\nBottle 120.5ml", shown("bo")!!.extras.getString("android.text"))
    }

    @Test
    fun aDayOldFeedOrARunningNursingTimerShowsNoneAndWithoutPermissionAllAreCancelled() {
        feed("kim", bottle(now - 60))
        signInFeeder("rules", "kim")
        waitUntil { shown("kim") != null }

        // 25 hours back is more than a day, so the notification goes; a minute-old feed brings it
        // back.
        feed("kim", bottle(now - 25 * 3600))
        waitUntil { shown("kim") == null }
        feed("kim", bottle(now - 60))
        waitUntil { shown("kim") != null }

        // An active timer removes the notification; rewriting without a timer sets timer to null
        // and restores it.
        feed("kim", bottle(now - 60), timer = mapOf("active" to true, "timerStartTime" to now - 30, "feedStartTime" to now - 30))
        waitUntil { shown("kim") == null }
        feed("kim", bottle(now - 60))
        waitUntil { shown("kim") != null }

        // After the denial, the next feed change cancels the notification instead of updating it.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        feed("kim", bottle(now - 120))
        waitUntil { shown("kim") == null }
    }
}
