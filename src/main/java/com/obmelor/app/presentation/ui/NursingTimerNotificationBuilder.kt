/*
 * Builds the ongoing nursing-timer Notification on the nursing channel from
 * NursingTimerNotificationContent. A lazily created builder is shared by every build call on one
 * instance and refreshed field by field each time. The large icon is converted from a vector
 * drawable once, when the instance is constructed, and reused afterwards.
 */
package com.obmelor.app.presentation.ui

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap

import androidx.core.app.NotificationCompat

import com.obmelor.app.R
import com.obmelor.app.presentation.models.NursingTimerNotificationContent
import com.obmelor.app.utils.BitmapConverter

class NursingTimerNotificationBuilder(private val context: Context) {

    private val baseNotificationBuilder by lazy {
        NotificationCompat.Builder(context, AppChannels.NURSING_TIMER_ID)
            .setOngoing(true)
            .setSmallIcon(R.drawable.notification_icon)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setSound(null)
    }

    fun build(
        content: NursingTimerNotificationContent,
        priority: Int = NotificationCompat.PRIORITY_DEFAULT,
        isSilent: Boolean = false
    ): Notification {

        return baseNotificationBuilder.apply {
            setPriority(priority)
            setWhen(content.whenStarted)
            setContentTitle(content.title)
            setContentText(content.description)
            // While active, the clock counts up from whenStarted. While paused, it stops and the
            // fixed when time is shown instead.
            setShowWhen(!content.isTimerActive)
            setUsesChronometer(content.isTimerActive)
            setChronometerCountDown(false)
            setLargeIcon(largeIcon)
            setSilent(isSilent)

            // clean all actions
            clearActions()
            // Actions are cleared first because the shared builder would otherwise keep the ones
            // from earlier builds.
            addAction(content.action)
        }.build()
    }

    private val largeIcon: Bitmap =
        BitmapConverter.vectorToNotificationLargeIcon(context, R.drawable.ic_nursing_40)

    companion object {
        const val ID = 1627
        const val ANCHOR_NOTIFICATION_ID = 1623
    }
}
