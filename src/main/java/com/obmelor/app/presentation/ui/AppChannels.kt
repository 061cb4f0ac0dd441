/*
 * Describes three notification channels, all at default importance, together with their string
 * ids. The builders pass these ids to NotificationCompat.Builder, so each posted notification goes
 * to the matching channel.
 */
package com.obmelor.app.presentation.ui

import android.app.NotificationManager

object AppChannels {

    val sleepTimer =
        Channel(
            id = AppChannels.SLEEP_TIMER_ID,
            name = "Sleep timer",
            description = "Is used to monitor sleep",
            importance = NotificationManager.IMPORTANCE_DEFAULT,
        )

    val lastFeed =
        Channel(
            id = AppChannels.LAST_FEED_ID,
            name = "Last feed",
            description = "Is used to monitor when child was last fed",
            importance = NotificationManager.IMPORTANCE_DEFAULT,
        )

    val nursingTimer =
        Channel(
            id = AppChannels.NURSING_TIMER_ID,
            name = "Nursing timer",
            description = "Is used to monitor nursing sessions",
            importance = NotificationManager.IMPORTANCE_DEFAULT,
        )

    /**
     * The channel vals above can use these before they are declared because const values are
     * compile-time constants.
     */
    const val SLEEP_TIMER_ID = "sleep_timer"

    const val LAST_FEED_ID = "last_feed_v2"

    const val NURSING_TIMER_ID = "nursing_timer"
}
