/*
 * Builds the ongoing sleep-timer Notification on the sleep channel, reusing one lazily created
 * builder whose fields each build call overwrites. The large icon is converted once, when the
 * instance is created.
 */
package com.obmelor.app.presentation.ui

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap

import androidx.core.app.NotificationCompat

import com.obmelor.app.R
import com.obmelor.app.presentation.models.SleepTimerNotificationContent
import com.obmelor.app.utils.BitmapConverter

class SleepTimerNotificationBuilder(private val context: Context) {

    private val baseNotificationBuilder by lazy {
        NotificationCompat.Builder(context, AppChannels.SLEEP_TIMER_ID)
            .setOngoing(true)
            .setSmallIcon(R.drawable.notification_icon)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setSound(null)
    }

    /**
     * Defaults are minimum priority and silent, unlike the nursing builder's default priority and
     * audible alerts.
     */
    fun build(
        content: SleepTimerNotificationContent,
        priority: Int = NotificationCompat.PRIORITY_MIN,
        isSilent: Boolean = true
    ): Notification {

        return baseNotificationBuilder.apply {
            setPriority(priority)
            setWhen(content.whenStarted)
            setContentTitle(content.title)
            setContentText(content.description)
            // The two flags are always opposite. A running timer shows a chronometer counting up
            // from whenStarted, and a stopped one shows the fixed time.
            setShowWhen(!content.isTimerActive)
            setUsesChronometer(content.isTimerActive)
            setChronometerCountDown(false)
            setLargeIcon(largeIcon)
            setSilent(isSilent)

            // clean all actions
            clearActions()
            addAction(content.action)
        }.build()
    }

    private val largeIcon: Bitmap =
        BitmapConverter.vectorToNotificationLargeIcon(context, R.drawable.sleep_timer_40)

    companion object {
        const val ID = 1525
    }
}
