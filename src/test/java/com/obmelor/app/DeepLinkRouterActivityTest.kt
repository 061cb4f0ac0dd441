/*
 * Checks that a notification's view link resolves to DeepLinkRouterActivity, and that the router
 * forwards the same Uri to MainActivity and then finishes.
 */
package com.obmelor.app

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeepLinkRouterActivityTest {

    @Test
    fun linkIsHandedToMainActivityAndRouterFinishes() {
        val link = Uri.parse("huckleberry:///tabs/home/sleep::clickTimerButton?cid=c1&source=SleepLiveActivity")
        // The notifications' links resolve to the router through its manifest filter.
        val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, link), 0)
        assertEquals(DeepLinkRouterActivity::class.java.name, resolved?.activityInfo?.name)
        // Only create() runs, so the forwarding and the finish must both happen in onCreate.
        val router = Robolectric.buildActivity(DeepLinkRouterActivity::class.java, Intent(Intent.ACTION_VIEW, link))
            .create().get()

        val forwarded = shadowOf(router).nextStartedActivity
        assertEquals(MainActivity::class.java.name, forwarded.component?.className)
        // The Uri is compared whole, so its path and its cid and source query parameters must
        // reach MainActivity unchanged.
        assertEquals(link, forwarded.data)
        assertTrue(router.isFinishing)
    }
}
