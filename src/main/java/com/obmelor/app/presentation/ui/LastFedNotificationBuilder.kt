/*
 * Turns LastFedNotificationContent into a Notification on the last-feed channel, with a clock that
 * counts up from the last feeding time. One lazily created NotificationCompat.Builder is reused,
 * so each build call overwrites the fields left by the previous call.
 */
package com.obmelor.app.presentation.ui

import android.app.Notification
import android.content.Context

import androidx.core.app.NotificationCompat

import com.obmelor.app.R
import com.obmelor.app.presentation.models.LastFedNotificationContent

class LastFedNotificationBuilder(private val context: Context) {

    private val baseNotificationBuilder by lazy {
        NotificationCompat.Builder(context, AppChannels.LAST_FEED_ID)
            .setSmallIcon(R.drawable.notification_icon)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setSound(null)
    }

    fun build(
        content: LastFedNotificationContent,
        priority: Int = NotificationCompat.PRIORITY_DEFAULT,
        isSilent: Boolean = false
    ): Notification {
        return baseNotificationBuilder.apply {
            setPriority(priority)
            setContentTitle(content.title)
            setContentText(content.description)
            setLargeIcon(content.largeIcon)
            setShowWhen(true)
            // With the chronometer on, the clock counts up from this epoch-millisecond instant
            // instead of showing a fixed time.
            setWhen(content.lastFedInstant.toEpochMilli())
            setUsesChronometer(true)
            setSilent(isSilent)

            // clean all actions
            clearActions()
            // Since the builder is shared, actions would pile up across builds without
            // clearActions; exactly one action remains.
            addAction(content.action)
        }.build()
    }

    companion object {
        const val ID = 1526
    }
}
