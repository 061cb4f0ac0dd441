package com.obmelor.app.presentation.models

import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import java.time.Instant

/**
 * lastFedInstant is an Instant, whereas the timer models carry whenStarted as Long.
 */
data class LastFedNotificationContent(
    val id: Int,
    val tag: String,
    val type: Type,
    val title: String,
    val lastFedInstant: Instant,
    val description: String,
    val largeIcon: Bitmap,
    val action: NotificationCompat.Action
) {

    enum class Type { NURSING, BOTTLE }
}
